package com.talbera.message.bean

/** An event of the discover feed; startTime and endTime in ms, jumpUrl the page a tap opens. */
data class DiscoverBean(
    val title: String = "",
    val introduce: String = "",
    val bannerUrl: String = "",
    val startTime: Long = 0,
    val endTime: Long = 0,
    val jumpUrl: String = ""
)
