/*
 * Loads the proxy task history one page at a time, and the failure detail of a single task, from
 * ProxyTaskDataSourceIml. Each reply or error message is set on LiveData on the main thread.
 */
package com.talbera.device.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.talbera.basic.bean.ApiResultList
import com.talbera.basic.data.network.flow.requestApi
import com.talbera.bizlibrary.utils.Event
import com.talbera.bizlibrary.viewmodel.BaseViewModel
import com.talbera.device.bean.ProxyTaskBean
import com.talbera.device.bean.ProxyTaskFailBean
import com.talbera.device.datasource.ProxyTaskDataSourceIml
import kotlinx.coroutines.launch

/** The proxy bind and unbind tasks, page by page, and the phones one of them failed on. */
class ProxyTaskViewModel : BaseViewModel() {
    val taskListLiveData = MutableLiveData<Event<ApiResultList<MutableList<ProxyTaskBean>>>>()
    val taskListErrorLiveData = MutableLiveData<Event<String>>()
    val failDetailLiveData = MutableLiveData<Event<ProxyTaskFailBean?>>()
    val toastLiveData = MutableLiveData<Event<String>>()
    private val dataSource = ProxyTaskDataSourceIml()

    fun loadTaskList(page: Int) = viewModelScope.launch {
        requestApi({ _, msg -> taskListErrorLiveData.value = Event(msg) },
            { data: ApiResultList<MutableList<ProxyTaskBean>>, _ -> taskListLiveData.value = Event(data) }) {
            // The page size is fixed at 20, and page is passed through as given.
            dataSource.getProxyTaskPage(page, 20)
        }
    }

    /**
     * Failures go to toastLiveData rather than to their own error LiveData.
     */
    fun loadFailDetail(id: Long) = viewModelScope.launch {
        requestApi({ _, msg -> toastLiveData.value = Event(msg) },
            { data: ProxyTaskFailBean, _ -> failDetailLiveData.value = Event(data) }) { dataSource.getProxyTask(id) }
    }
}
