/*
 * Passes an OS version replacement for the given instance ids to replaceInstance and returns the
 * untyped response.
 */
package com.talbera.device.datasource

import com.talbera.device.api.DeviceApiManager

class InsReplaceDataSourceIml {
    suspend fun replaceInsOsVersion(instanceIds: String, osVersion: String): Any? {
        return DeviceApiManager.api.replaceInstance(instanceIds,osVersion)
    }
}
