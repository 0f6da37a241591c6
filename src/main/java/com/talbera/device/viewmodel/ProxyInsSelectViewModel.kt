/*
 * Loads the phones bound to proxies and unbinds phones. loadInstances fetches one page of 50 for
 * the proxy named in req and tags the page with that proxy's id. loadAllInstances walks every page
 * of each proxy in turn and posts a single map once all of them are done. unbindProxy shows
 * loading while its request runs.
 */
package com.talbera.device.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.talbera.basic.bean.ApiResultList
import com.talbera.basic.bean.InstanceBean
import com.talbera.basic.bean.InstanceReqBean
import com.talbera.basic.bean.ProxyIpBean
import com.talbera.basic.data.network.flow.requestApi
import com.talbera.bizlibrary.utils.Event
import com.talbera.bizlibrary.viewmodel.BaseViewModel
import com.talbera.device.api.DeviceApiManager
import kotlinx.coroutines.launch

/** The phones bound to each proxy, page by page or all at once, and unbinding the chosen phones. */
class ProxyInsSelectViewModel : BaseViewModel() {
    /** A page of one proxy's phones, the proxy's id and the caller's nextPage flag. */
    val instancePageLiveData = MutableLiveData<Event<Triple<ApiResultList<MutableList<InstanceBean>>, Long, Int>>>()
    val loadErrorLiveData = MutableLiveData<Event<String>>()
    val allInstancesLiveData = MutableLiveData<Event<Map<Long, MutableList<InstanceBean>>>>()
    val unbindSuccessLiveData = MutableLiveData<Event<String>>()
    val unbindErrorLiveData = MutableLiveData<Event<String>>()

    fun loadInstances(pageNo: Int, req: InstanceReqBean, nextPage: Int) = viewModelScope.launch {
        requestApi({ _, msg -> loadErrorLiveData.value = Event(msg) },
            { data: ApiResultList<MutableList<InstanceBean>>, _ -> instancePageLiveData.value = Event(Triple(data, req.proxyId, nextPage)) }) {
            // Always asks for PAGE_SIZE (50) phones per page.
            DeviceApiManager.api.getInstanceList(req.fields(), pageNo, PAGE_SIZE)
        }
    }

    /** Every page of each proxy's phones; a proxy whose page fails keeps what came before. */
    fun loadAllInstances(proxyList: List<ProxyIpBean>, req: InstanceReqBean) = viewModelScope.launch {
        // Insertion ordered, so entries follow proxyList order; a proxy whose first page fails
        // gets no entry, and a proxy listed twice has its phones added twice.
        val result = linkedMapOf<Long, MutableList<InstanceBean>>()
        proxyList.forEach { proxy ->
            var pageNo = 1
            var more = true
            while (more) {
                // Reset before each request so that only a reply reporting more pages keeps the
                // loop going; a failed reply, or one without page data, ends this proxy's loop.
                more = false
                // Example: with pageTotal 3, pages 1, 2 and 3 are requested; page 3's pageNo
                // equals pageTotal, so more stays false and the next proxy starts.
                requestApi(responseCallback = { data: ApiResultList<MutableList<InstanceBean>>, _ ->
                    result.getOrPut(proxy.proxyIpId) { mutableListOf() }.addAll(data.list.orEmpty())
                    data.page?.let { if (it.pageNo < it.pageTotal) { more = true; pageNo = it.pageNo + 1 } }
                }) { DeviceApiManager.api.getInstanceList(req.copy(proxyId = proxy.proxyIpId).fields(), pageNo, PAGE_SIZE) }
            }
        }
        // Set once, after every proxy is done, not once per page.
        allInstancesLiveData.value = Event(result)
    }

    fun unbindProxy(proxyIpIds: String, instanceIds: String) = viewModelScope.launch {
        requestApi({ _, msg -> unbindErrorLiveData.value = Event(msg) },
            { _: Any, msg -> unbindSuccessLiveData.value = Event(msg) }, { if (it) startLoad() else endLoad() }) {
            DeviceApiManager.api.unbindProxy(proxyIpIds, instanceIds)
        }
    }

    private companion object {
        const val PAGE_SIZE = 50
    }
}
