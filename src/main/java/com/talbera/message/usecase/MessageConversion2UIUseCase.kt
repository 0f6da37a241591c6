/*
 * Turns a flat list of message records into display rows grouped by calendar day, appending them
 * into a list the caller owns. Messages are bucketed by their formatted creation date, and the
 * buckets are ordered newest day first. Each bucket becomes a TIME header row, unless one exists,
 * followed by one CONTENT row per message.
 */
package com.talbera.message.usecase

import com.talbera.basic.DateUtil
import com.talbera.basic.bean.MessageInfoBean
import com.talbera.message.bean.MessageItemBean
import com.talbera.message.bean.MessageItemType

/********************
 * @FileName: com.talbera.message.usecase$
 * @Description: 消息列表转换为UI展示用例
 ********************/
class MessageConversion2UIUseCase {
    fun buildTimeGroupedList(tagList: MutableList<MessageItemBean>, inData: List<MessageInfoBean>) {
        // A LinkedHashMap keeps each day's messages in the order they arrived in inData.
        val groupNotifications = LinkedHashMap<String, MutableList<MessageInfoBean>>()
        inData.forEach {
            val tag = DateUtil.timeToFormat(it.createTime, "yyyy.MM.dd")
            if (groupNotifications.containsKey(tag)) {
                groupNotifications[tag]?.add(it)
            } else {
                val mutableList = mutableListOf(it)
                groupNotifications[tag] = mutableList
            }
        }

        // 按日期降序排序（更近的日期排在更前面）
        val sortedMap = groupNotifications.toList().sortedBy {
            // The keys are fixed-width, zero-padded yyyy.MM.dd strings, so plain string order
            // matches date order, and reversing gives newest first.
            it.first
        }.reversed().toMap()

        sortedMap.keys.forEach { timeTag ->
            val lastIndex =
                tagList.indexOfLast { it.type == MessageItemType.TIME && it.time == timeTag }
            // The header is skipped when tagList already holds one for this day, such as from an
            // earlier call, but that day's messages are still appended at the end of tagList.
            if (lastIndex == -1) {
                tagList.add(
                    MessageItemBean(
                        type = MessageItemType.TIME,
                        data = null,
                        time = timeTag
                    )
                )
            }

            tagList.addAll(sortedMap[timeTag]?.map {
                MessageItemBean(
                    type = MessageItemType.CONTENT,
                    data = it,
                    time = ""
                )
            } ?: emptyList())
        }
    }
}
