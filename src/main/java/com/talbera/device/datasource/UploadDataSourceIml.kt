/*
 * Manages file upload history: a typed page of UploadHistoryBean records by upload type, removal
 * of all history for a type, and deletion of one record by id. Only the removal goes through
 * BasicApiManager; the other two calls use DeviceApiManager.
 */
package com.talbera.device.datasource

import com.talbera.basic.api.BasicApiManager
import com.talbera.basic.bean.ApiBaseResult
import com.talbera.basic.bean.ApiResultList
import com.talbera.device.api.DeviceApiManager
import com.talbera.device.bean.UploadHistoryBean

class UploadDataSourceIml {
    suspend fun getUploadRecords(
        fileUploadType: String,
        pageNo: Int,
        pageSize: Int
    ): ApiBaseResult<ApiResultList<MutableList<UploadHistoryBean>>>? {
        return DeviceApiManager.api.getFileUploadRecordPage(fileUploadType,pageNo,pageSize)
    }

    suspend fun removeUploadHistory(fileUploadType: String): ApiBaseResult<Any>? {
        return BasicApiManager.api.preInstallRemoveAllHistory("", fileUploadType)
    }

    suspend fun deleteUploadRecord(fileRecordId: Long): ApiBaseResult<Any>? {
        return DeviceApiManager.api.deleteFileUploadRecord(fileRecordId)
    }
}
