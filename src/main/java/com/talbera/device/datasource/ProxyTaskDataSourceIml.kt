package com.talbera.device.datasource

import com.talbera.device.api.DeviceApiManager

class ProxyTaskDataSourceIml {
    suspend fun getProxyTask(proxyTaskId: Long): Any? {
        return DeviceApiManager.api.getProxyTaskDetail(proxyTaskId)
    }

    /**
     * Paging values are passed through without range checks.
     */
    suspend fun getProxyTaskPage(pageNo: Int, pageSize: Int): Any? {
        return DeviceApiManager.api.getProxyTaskPage(pageNo,pageSize)
    }
}
