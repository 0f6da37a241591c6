package com.talbera.device.datasource

import com.talbera.basic.api.BasicApiManager
import com.talbera.device.api.DeviceApiManager

/**
 * Upload records, mostly through DeviceApiManager.api.
 */
class UploadDataSourceIml {
    suspend fun getUploadRecords(
        fileUploadType: String,
        pageNo: Int,
        pageSize: Int
    ): Any? {
        return DeviceApiManager.api.getFileUploadRecordPage(fileUploadType,pageNo,pageSize)
    }

    suspend fun removeUploadHistory(fileUploadType: String): Any? {
        // This one goes through BasicApiManager, not DeviceApiManager, and clears every record of
        // the given type.
        return BasicApiManager.api.preInstallRemoveAllHistory(fileUploadType)
    }

    suspend fun deleteUploadRecord(fileRecordId: Long): Any? {
        return DeviceApiManager.api.deleteFileUploadRecord(fileRecordId)
    }
}
