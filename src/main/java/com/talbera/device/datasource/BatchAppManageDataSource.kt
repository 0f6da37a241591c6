/*
 * Sends batch app requests for instance ids through DeviceApiManager.api and keeps no state.
 */
package com.talbera.device.datasource

import com.talbera.basic.data.http.API_URLs
import com.talbera.device.api.DeviceApiManager

class BatchAppManageDataSource {
    /**
     * Calls getInstanceAppList with the GET_APP_LIST path, the id string and a fixed 1, and
     * returns that response untyped.
     */
    suspend fun stopBatchApps(instanceIds: String): Any? =
        DeviceApiManager.api.getInstanceAppList(API_URLs.GET_APP_LIST, instanceIds, 1)
    suspend fun operateBatchApps(instanceIds:String, packageName: String, operationType: Int): Any? =
        DeviceApiManager.api.operateInstanceApp(API_URLs.START_STOP_APP, instanceIds, packageName, operationType)
}
