package com.talbera.device.bean

/** An app on cloud phones (getInstanceAppList). */
data class AppBean(
    val appName: String? = null,
    val packageName: String = "",
    val appIconUrl: String? = null,
    val systemApp: Boolean = false
)
