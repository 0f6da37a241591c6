/*
 * Holds one message list entry: its kind, optional message data and its time text.
 */
package com.talbera.message.bean

import com.talbera.basic.bean.MessageInfoBean

data class MessageItemBean(
    val type: MessageItemType,
    val data: MessageInfoBean?,
    val time: String,
)
