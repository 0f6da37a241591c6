/*
 * Reads paged transfer history and confirms a transfer of instances to a receiving account with an
 * SMS code. Each call passes its API_URLs path, TRANSFER_HISTORY or TRANSFER_C_PHONE, as the first
 * argument.
 */
package com.talbera.device.datasource

import com.talbera.basic.bean.ApiBaseResult
import com.talbera.basic.bean.ApiResultList
import com.talbera.basic.data.http.API_URLs
import com.talbera.device.api.DeviceApiManager
import com.talbera.device.bean.TransferHistoryBean
import com.talbera.device.bean.TransferResultBean

class TransferManagerDataSource {

    suspend fun getTransferRecords(current: Int, size: Int): ApiBaseResult<ApiResultList<MutableList<TransferHistoryBean>>>? =
        DeviceApiManager.api.getTransferHistoryPage(API_URLs.TRANSFER_HISTORY, current, size)

    /**
     * The arguments keep their order: code, ids, then receiving account.
     */
    suspend fun confirmTransfer(smsCode: String, instanceIds: String, receiveAccount: String): ApiBaseResult<TransferResultBean>? =
        DeviceApiManager.api.confirmTransfer(API_URLs.TRANSFER_C_PHONE, smsCode,instanceIds,receiveAccount)

}
