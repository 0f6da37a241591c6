/*
 * Reads phone parameters for the given instance ids, or calls getPhoneOptionalParams with no
 * arguments; both return untyped results.
 */
package com.talbera.device.datasource

import com.talbera.device.api.DeviceApiManager

class InsParamsDataSourceIml {
    suspend fun getInsParams(instanceIds: String): Any? {
        return DeviceApiManager.api.getPhoneParams(instanceIds)
    }
    suspend fun getAllInsParams(): Any? {
        return DeviceApiManager.api.getPhoneOptionalParams()
    }
}
