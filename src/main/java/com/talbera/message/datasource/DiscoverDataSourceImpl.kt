/*
 * Fetches one page of the discover list from the discover URL, given a page number and a page
 * size.
 */
package com.talbera.message.datasource

import com.talbera.basic.data.http.API_URLs
import com.talbera.message.api.MsgApiManager

class DiscoverDataSourceImpl {
    suspend fun fetchDiscoverList(current: Int, size: Int) = MsgApiManager.getApi().getDiscoverList(API_URLs.GET_DISCOVER_LIST, current, size)
}
