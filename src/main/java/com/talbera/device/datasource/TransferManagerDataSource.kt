package com.talbera.device.datasource

import com.talbera.device.api.DeviceApiManager

class TransferManagerDataSource {

    /**
     * current and size are the page number and page size, forwarded as given.
     */
    suspend fun getTransferRecords(current: Int, size: Int): Any? =
        DeviceApiManager.api.getTransferHistoryPage(current, size)

    /**
     * The SMS code, instance ids and receiving account go out in this order.
     */
    suspend fun confirmTransfer(smsCode: String, instanceIds: String, receiveAccount: String): Any? =
        DeviceApiManager.api.confirmTransfer(smsCode,instanceIds,receiveAccount)

}
