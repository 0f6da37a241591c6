package com.talbera.basic.bean

/**
 * A pop-up the server asks the client to show. extraInfo is JSON text whose shape depends on
 * remindType: CHECK_PROXY_IP_EXPIRED carries an array of IPs, USER_MSG a [ReminderMsgExtraInfo].
 */
data class ReminderPopupBean(
    val remindType: String = "",
    val title: String = "",
    val content: String = "",
    val extraInfo: String? = null
)
