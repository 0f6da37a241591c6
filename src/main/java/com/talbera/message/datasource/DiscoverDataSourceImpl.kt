package com.talbera.message.datasource

import com.talbera.message.api.MsgApiManager

class DiscoverDataSourceImpl {
    /**
     * Pass-through call. current and size are sent unchanged as form fields.
     */
    suspend fun fetchDiscoverList(current: Int, size: Int) = MsgApiManager.getApi().getDiscoverList(current, size)
}
