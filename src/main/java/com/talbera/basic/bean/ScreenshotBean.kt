package com.talbera.basic.bean

/** Where a cloud phone's current screen can be fetched; the url already carries a query string. */
data class ScreenshotBean(
    val instanceId: Long = 0L,
    val url: String = ""
)
