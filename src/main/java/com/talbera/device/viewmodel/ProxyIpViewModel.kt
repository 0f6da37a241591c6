/*
 * Handles the requests of the proxy IP screens. Each method launches one request in viewModelScope
 * and sets a success or a failure LiveData on the main thread. loadProxy and the calls that change
 * data also pass loading, so the base loading state shows while they run; loadRegions and
 * loadProxyList do not. bindProxy and unbindProxy share errorLiveData. The rename, bind and unbind
 * successes carry only the server's message.
 */
package com.talbera.device.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.talbera.basic.bean.ApiResultList
import com.talbera.basic.bean.ProxyDeleteResultBean
import com.talbera.basic.bean.ProxyIpBean
import com.talbera.basic.bean.ProxyRegionBean
import com.talbera.basic.bean.ProxyReqBean
import com.talbera.basic.data.network.flow.requestApi
import com.talbera.bizlibrary.utils.Event
import com.talbera.bizlibrary.viewmodel.BaseViewModel
import com.talbera.device.api.DeviceApiManager
import kotlinx.coroutines.launch

/** The user's proxy IPs: list pages, regions, delete, rename, binding to phones; one phone's proxy and unbinding it. */
class ProxyIpViewModel : BaseViewModel() {
    /**
     * One page of proxies, paged as the server returned it.
     */
    val proxyListLiveData = MutableLiveData<Event<ApiResultList<MutableList<ProxyIpBean>>>>()
    val proxyListErrorLiveData = MutableLiveData<Event<String>>()
    /** The delete result and how many proxies were asked to go. */
    val deleteResultLiveData = MutableLiveData<Event<Pair<ProxyDeleteResultBean, Int>>>()
    val deleteErrorLiveData = MutableLiveData<Event<String>>()
    val renameSuccessLiveData = MutableLiveData<Event<String>>()
    val renameErrorLiveData = MutableLiveData<Event<String>>()
    val regionLiveData = MutableLiveData<Event<ProxyRegionBean?>>()
    /**
     * The proxy bound to the phone that loadProxy asked about; failures go to loadFailLiveData.
     */
    val proxyInfoLiveData = MutableLiveData<Event<ProxyIpBean?>>()
    val loadFailLiveData = MutableLiveData<Event<String>>()
    val unbindSuccessLiveData = MutableLiveData<Event<String>>()
    val errorLiveData = MutableLiveData<Event<String>>()
    val bindSuccessLiveData = MutableLiveData<Event<String>>()

    private fun loading(show: Boolean) = if (show) startLoad() else endLoad()

    /**
     * No error callback is given, so a failed region load leaves regionLiveData unchanged and no
     * message is shown.
     */
    fun loadRegions() = viewModelScope.launch {
        requestApi(responseCallback = { data: ProxyRegionBean, _ -> regionLiveData.value = Event(data) }) {
            DeviceApiManager.api.getProxyRegion()
        }
    }

    fun loadProxyList(req: ProxyReqBean) = viewModelScope.launch {
        requestApi({ _, msg -> proxyListErrorLiveData.value = Event(msg) },
            { data: ApiResultList<MutableList<ProxyIpBean>>, _ -> proxyListLiveData.value = Event(data) }) {
            // The filters and the paging come from req, in this order: source, region name,
            // leftTimeLt, keyword, page number and page size.
            DeviceApiManager.api.getProxyList(req.source, req.regionName, req.leftTimeLt, req.keyword, req.pageNo, req.pageSize)
        }
    }

    /**
     * count is not sent to the server; it is only paired with the reply.
     */
    fun deleteProxy(ids: String, count: Int) = viewModelScope.launch {
        requestApi({ _, msg -> deleteErrorLiveData.value = Event(msg) },
            { data: ProxyDeleteResultBean, _ -> deleteResultLiveData.value = Event(data to count) }, ::loading) {
            DeviceApiManager.api.deleteProxy(ids)
        }
    }

    /**
     * On success only the server's message reaches the screen; any returned data is dropped.
     */
    fun updateProxyName(id: Long, name: String) = viewModelScope.launch {
        requestApi({ _, msg -> renameErrorLiveData.value = Event(msg) },
            { _: Any, msg -> renameSuccessLiveData.value = Event(msg) }, ::loading) {
            DeviceApiManager.api.updateProxyName(id, name)
        }
    }

    fun loadProxy(instanceId: Long) = viewModelScope.launch {
        requestApi({ _, msg -> loadFailLiveData.value = Event(msg) },
            { data: ProxyIpBean, _ -> proxyInfoLiveData.value = Event(data) }, ::loading) {
            DeviceApiManager.api.getInstanceProxy(instanceId)
        }
    }

    /**
     * Failures go to errorLiveData, the same LiveData unbindProxy uses.
     */
    fun bindProxy(proxyIpIds: String, instanceIds: String) = viewModelScope.launch {
        requestApi({ _, msg -> errorLiveData.value = Event(msg) },
            { _: Any, msg -> bindSuccessLiveData.value = Event(msg) }, ::loading) {
            DeviceApiManager.api.bindProxy(proxyIpIds, instanceIds)
        }
    }

    /**
     * id is passed as the phone ids argument of the same unbind call that ProxyInsSelectViewModel
     * uses.
     */
    fun unbindProxy(id: String) = viewModelScope.launch {
        requestApi({ _, msg -> errorLiveData.value = Event(msg) },
            { _: Any, msg -> unbindSuccessLiveData.value = Event(msg) }, ::loading) {
            DeviceApiManager.api.unbindProxy("", id)
        }
    }
}
