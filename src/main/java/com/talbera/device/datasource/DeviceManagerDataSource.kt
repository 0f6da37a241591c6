/*
 * Forwards device edits and actions, such as renaming, rewriting identity fields, clearing data,
 * rebooting and resetting, to DeviceApiManager.api. Each method is one suspend pass-through with
 * no local state, and each returns the raw response as Any?, so callers must read the result
 * themselves.
 */
package com.talbera.device.datasource

import com.talbera.basic.data.http.API_URLs
import com.talbera.device.api.DeviceApiManager

/**
 * Of these calls, only cleanDevices passes an API_URLs path (CLEAR_GALLERY) with its arguments.
 * queryDevices calls rebootInstance and refreshDevices calls resetInstance, as their Chinese
 * comments say. renameDevice passes the name before the id, which matches renameSubscribeInstance.
 */
class DeviceManagerDataSource {

    // 批量修改名称
    suspend fun batchRenameDevices(
        instanceIds: String,
        name: String,
        serialNumberLength: Int,
        startSerialNumber: String
    ): Any? = DeviceApiManager.api.batchRenameSubscribeInstances(instanceIds, name, serialNumberLength, startSerialNumber)

    // 修改单个云手机名称
    suspend fun renameDevice(name:String,instanceId:String): Any? =
        DeviceApiManager.api.renameSubscribeInstance(name,instanceId)

    // 更新设备信息的方法
    suspend fun updateDeviceInfo(
        instanceIds: String,
        androidId: Int,
        imei: Int,
        serialNo: Int,
        wifiMac: Int,
        brandId: String,
        modelId: String,
        regionTimezone: String,
        locale: String,
        simState: Int,
        simCardOperatorName: String,
        positionStrategy: Int
    ): Any? = DeviceApiManager.api.reinitializeInstance(
        instanceIds,
        androidId,
        imei,
        serialNo,
        wifiMac,
        brandId,
        modelId,
        regionTimezone,
        locale,
        simState,
        simCardOperatorName,
        positionStrategy
    )

    // 清空手机云空间
    suspend fun cleanDevices(instanceIds: String, cleanType: String): Any? =
        DeviceApiManager.api.cleanInstanceData(API_URLs.CLEAR_GALLERY, instanceIds, cleanType)
    // 重启云手机（查询设备状态）

    suspend fun queryDevices(instanceIds: String): Any? =
        DeviceApiManager.api.rebootInstance(instanceIds)

    // 重置云手机（刷新设备）
    suspend fun refreshDevices(instanceIds: String): Any? =
        DeviceApiManager.api.resetInstance(instanceIds)

}
