/*
 * Loads proxy task data as typed results: the detail of one task as ProxyTaskFailBean, or a page
 * of ProxyTaskBean items. Both return the nullable ApiBaseResult straight from the api.
 */
package com.talbera.device.datasource

import com.talbera.basic.bean.ApiBaseResult
import com.talbera.basic.bean.ApiResultList
import com.talbera.device.api.DeviceApiManager
import com.talbera.device.bean.ProxyTaskBean
import com.talbera.device.bean.ProxyTaskFailBean

class ProxyTaskDataSourceIml {
    suspend fun getProxyTask(proxyTaskId: Long): ApiBaseResult<ProxyTaskFailBean>? {
        return DeviceApiManager.api.getProxyTaskDetail(proxyTaskId)
    }

    /**
     * pageNo and pageSize go through unchanged, and no range check is made here.
     */
    suspend fun getProxyTaskPage(pageNo: Int, pageSize: Int): ApiBaseResult<ApiResultList<MutableList<ProxyTaskBean>>>? {
        return DeviceApiManager.api.getProxyTaskPage(pageNo,pageSize)
    }
}
