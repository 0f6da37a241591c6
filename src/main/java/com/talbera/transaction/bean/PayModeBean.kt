/*
 * A payment option: display name, code, and a default flag.
 */
package com.talbera.transaction.bean

data class PayModeBean(val payModeName: String? = null, val payModeCode: String? = null, val default: Boolean = false)
