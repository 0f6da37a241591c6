/*
 * Fetches experience data with one untyped receiveInstance call.
 */
package com.talbera.device.datasource

import com.talbera.device.api.DeviceApiManager

class ExperienceCollectDataSourceIml {
    suspend fun getExperienceData(): Any? {
        return DeviceApiManager.api.receiveInstance()
    }
}
