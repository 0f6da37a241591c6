package com.talbera.basic.bean

/** A message of the message centre. readFlag is "0" while unread, "1" once read; createTime in ms. */
data class MessageInfoBean(
    val id: Long = 0,
    val msgTitle: String? = null,
    val msgContent: String? = null,
    val createTime: Long = 0,
    val readFlag: String = "",
    val picUrl: String? = null,
    val picUrlLink: String? = null
)
