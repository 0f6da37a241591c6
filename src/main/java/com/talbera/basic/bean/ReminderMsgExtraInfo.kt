package com.talbera.basic.bean

/** extraInfo of a USER_MSG reminder: the message id and its optional picture and link. */
data class ReminderMsgExtraInfo(
    val id: String? = null,
    val picUrl: String? = null,
    val picUrlLink: String? = null
)
