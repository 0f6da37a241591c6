package com.talbera.device.datasource

import com.talbera.device.api.DeviceApiManager

/**
 * Each call forwards its arguments unchanged to DeviceApiManager.api and returns its result
 * untyped as Any?.
 */
class BatchAppManageDataSource {
    suspend fun stopBatchApps(instanceIds: String): Any? =
        DeviceApiManager.api.getInstanceAppList(instanceIds, 1)
    suspend fun operateBatchApps(instanceIds:String, packageName: String, operationType: Int): Any? =
        DeviceApiManager.api.operateInstanceApp(instanceIds, packageName, operationType)
}
