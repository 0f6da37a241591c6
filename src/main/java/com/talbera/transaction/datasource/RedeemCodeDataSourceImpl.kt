/*
 * Forwards redeem code requests to the shared TsnApiManager API: a paged history query, and an
 * exchange of codes together with their type, instance ids and OS version, all passed through
 * unchanged.
 */
package com.talbera.transaction.datasource

import com.talbera.transaction.api.TsnApiManager

class RedeemCodeDataSourceImpl {
    suspend fun fetchRedeemCodeList() =
        TsnApiManager.api.clearRedeemHistory()

    suspend fun queryRedeemCodePage(redeemCode: String, current: Int, size: Int) =
        TsnApiManager.api.fetchRedeemHistory(
            redeemCode,
            current,
            size
        )

    suspend fun exchangeRedeemCodes(
        redeemCodes: String,
        type: String,
        instanceIds: String,
        osVersion: String
    ) = TsnApiManager.api.exchangeRedeemCodes(
        redeemCodes,
        type,
        instanceIds,
        osVersion
    )
}
