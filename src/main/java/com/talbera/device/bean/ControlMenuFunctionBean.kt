/*
 * A player-menu tile: its label, its icon resource and the SideMenuType it triggers.
 */
package com.talbera.device.bean

class ControlMenuFunctionBean(val name: String, val iconRes: Int, val type: SideMenuType)
