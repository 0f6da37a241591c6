package com.talbera.message.bean

/** Row kinds of the message list: a day's header, or a message. */
enum class MessageItemType {
    TIME,
    CONTENT
}
