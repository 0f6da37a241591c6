/*
 * Backs the proxy renewal filter page. Each getter launches one request in viewModelScope and
 * writes its answer to a private LiveData, exposed read-only and wrapped in Event so it is handled
 * once. Product failures and proxy-page failures each have their own message stream; the region
 * request reports only success.
 */
package com.talbera.transaction.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.talbera.basic.bean.ApiResultList
import com.talbera.basic.bean.ProductBean
import com.talbera.basic.bean.ProxyIpBean
import com.talbera.basic.bean.ProxyRegionBean
import com.talbera.basic.bean.ProxyReqBean
import com.talbera.basic.data.network.flow.requestApi
import com.talbera.bizlibrary.utils.Event
import com.talbera.bizlibrary.viewmodel.BaseViewModel
import com.talbera.transaction.api.TsnApiManager
import com.talbera.transaction.datasource.TransactionDataSourceImpl
import kotlinx.coroutines.launch

/** Proxy renewal's filters and list: the proxy products, the countries proxies are sold in, and the user's subscribed proxies matching the filters. */
class FiltrateProxyModel(private val dataSource: TransactionDataSourceImpl) : BaseViewModel() {
    /**
     * Read from TsnApiManager on each use rather than stored.
     */
    private val api get() = TsnApiManager.api
    private val spuList = MutableLiveData<Event<List<ProductBean>>>()
    private val spuListFail = MutableLiveData<Event<String>>()
    /**
     * May carry null when the region answer has no data.
     */
    private val proxyRegion = MutableLiveData<Event<ProxyRegionBean?>>()
    private val proxyList = MutableLiveData<Event<ApiResultList<List<ProxyIpBean>>>>()
    private val proxyListFail = MutableLiveData<Event<String>>()

    fun spuListData(): LiveData<Event<List<ProductBean>>> = spuList
    fun spuListFailData(): LiveData<Event<String>> = spuListFail
    fun proxyRegionData(): LiveData<Event<ProxyRegionBean?>> = proxyRegion
    fun proxyListData(): LiveData<Event<ApiResultList<List<ProxyIpBean>>>> = proxyList
    fun proxyListFailData(): LiveData<Event<String>> = proxyListFail

    /**
     * A null list becomes empty. Returns the Job, so a caller can cancel it.
     */
    fun getSpuSimpleList(productType: String) = viewModelScope.launch {
        requestApi({ _, msg -> spuListFail.value = Event(msg) }, { list, _ -> spuList.value = Event(list.orEmpty()) }) {
            dataSource.fetchProductCategories(productType)
        }
    }

    fun getProxyRegion() = viewModelScope.launch {
        // No error callback is given here.
        requestApi(responseCallback = { data: ProxyRegionBean?, _ -> proxyRegion.value = Event(data) }) { api.fetchProxyRegion() }
    }

    /**
     * Every filter and the page number come from req, and the page's loading state goes to
     * loadingLiveData. Data is set with value, not posted.
     */
    fun getProxyList(req: ProxyReqBean) = viewModelScope.launch {
        requestApi({ _, msg -> proxyListFail.value = Event(msg) }, { data: ApiResultList<List<ProxyIpBean>>, _ -> proxyList.value = Event(data) },
            { loadingLiveData.value = Event(it) }) {
            api.fetchProxyPage(req.ip, req.spuId, req.type, req.country, req.pageNo, req.pageSize, 1)
        }
    }
}
