/*
 * Thin suspend pass-throughs to BasicApiManager.api for paging, counting and marking messages,
 * with no caching, mapping or error handling of their own.
 */
package com.talbera.basic.datasource

import com.talbera.basic.api.BasicApiManager
import com.talbera.basic.bean.ApiBaseResult
import com.talbera.basic.bean.ApiResultList
import com.talbera.basic.bean.MessageInfoBean
import com.talbera.basic.bean.UnreadCountBean

class MessageDataSource {

    suspend fun getMessageList(pageNo: Int, pageSize: Int): ApiBaseResult<ApiResultList<List<MessageInfoBean>>>? {
        return BasicApiManager.api.getMessageList(pageNo, pageSize)
    }

    suspend fun getUnreadMessageCount(): ApiBaseResult<UnreadCountBean>? {
        return BasicApiManager.api.getUnreadMessageCount()
    }

    /**
     * All ids travel in one String exactly as the caller formats them; this method does no
     * splitting or checking.
     */
    suspend fun readMessages(messageIds: String): ApiBaseResult<Any>? {
        return BasicApiManager.api.readMessages(messageIds)
    }

}
