/*
 * Sends the requests that add or edit a proxy and reports back through LiveData set on the main
 * thread. Successes and failures of the two calls go to separate LiveData. requestApi is given
 * loading, which calls startLoad or endLoad depending on its flag.
 */
package com.talbera.device.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.talbera.basic.bean.ProxyDeleteResultBean
import com.talbera.basic.data.network.flow.requestApi
import com.talbera.bizlibrary.utils.Event
import com.talbera.bizlibrary.viewmodel.BaseViewModel
import com.talbera.device.api.DeviceApiManager
import kotlinx.coroutines.launch

/** Adds the user's own proxy (ADD_PROXY) or edits one (UPDATE_PROXY). */
class ProxyFunctionViewModel : BaseViewModel() {
    /**
     * The server's data for a proxy that was added.
     */
    val addProxyResultLiveData = MutableLiveData<Event<ProxyDeleteResultBean>>()
    /**
     * The server's message for a successful edit; the edit's data is dropped.
     */
    val editProxyResultLiveData = MutableLiveData<Event<String>>()
    /** Why an add failed. */
    val errorMessageLiveData = MutableLiveData<Event<String>>()
    /** Why an edit failed. */
    val toastMessageLiveData = MutableLiveData<Event<String>>()

    private fun loading(show: Boolean) = if (show) startLoad() else endLoad()

    /**
     * The optional name, user name and password are passed to the API as given, nulls included.
     */
    fun addProxy(protocol: String, host: String, port: String, proxyName: String?, userName: String?, password: String?) =
        viewModelScope.launch {
            requestApi({ _, msg -> errorMessageLiveData.value = Event(msg) },
                { data: ProxyDeleteResultBean, _ -> addProxyResultLiveData.value = Event(data) }, ::loading) {
                DeviceApiManager.api.addProxy(protocol, host, port, proxyName, userName, password)
            }
        }

    fun editProxy(proxyIpId: Long, host: String, port: String, proxyName: String, user: String, password: String, protocol: String) =
        viewModelScope.launch {
            requestApi({ _, msg -> toastMessageLiveData.value = Event(msg) },
                { _: Any, msg -> editProxyResultLiveData.value = Event(msg) }, ::loading) {
                DeviceApiManager.api.editProxy(proxyIpId, host, port, proxyName, user, password, protocol)
            }
        }
}
