/*
 * Carries the unread message count, zero by default.
 */
package com.talbera.basic.bean

data class UnreadCountBean(
    val unreadCount: Int = 0
)
