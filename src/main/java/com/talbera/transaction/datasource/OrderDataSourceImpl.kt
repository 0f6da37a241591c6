/*
 * Forwards order detail and paged order list requests unchanged to the shared TsnApiManager API,
 * returning whatever each suspend call returns.
 */
package com.talbera.transaction.datasource

import com.talbera.transaction.api.TsnApiManager

class OrderDataSourceImpl {

    suspend fun fetchOrderDetail(orderId: Long) =
        TsnApiManager.api.fetchOrderDetail(orderId)

    suspend fun fetchOrderList(
        productTypes: String, ordType: String, keyword: String, pageNo: Int, pageSize: Int
    ) = TsnApiManager.api.fetchOrderPage(
        productTypes, ordType, keyword, pageNo, pageSize
    )
}
