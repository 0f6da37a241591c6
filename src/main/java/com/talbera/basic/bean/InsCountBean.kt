package com.talbera.basic.bean

/** How many of the user's cloud phones (in a group, matching a keyword) are in each state. */
data class InsCountBean(
    val totalCount: Int = 0,
    val onlineCount: Int = 0,
    val expiringCount: Int = 0,
    val maintainCount: Int = 0,
    val disableCount: Int = 0,
    val offlineCount: Int = 0
)
