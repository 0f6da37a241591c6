package com.talbera.device.bean

/** The player menu's function tiles. */
enum class SideMenuType { HOVER_WINDOW, SHEARING, SHAKE, VOICES }
