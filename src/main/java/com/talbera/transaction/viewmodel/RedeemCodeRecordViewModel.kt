/*
 * Runs the redeem-history requests in viewModelScope and reports through one-shot events.
 * loadRecords gives pages or a load error. clearAllRecords gives a toast text and, on success, a
 * refresh signal. Only clearing drives the base model's startLoad and endLoad.
 */
package com.talbera.transaction.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.talbera.basic.R
import com.talbera.basic.SingletonHolder
import com.talbera.basic.bean.ApiResultList
import com.talbera.basic.data.network.flow.requestApi
import com.talbera.bizlibrary.utils.Event
import com.talbera.bizlibrary.viewmodel.BaseViewModel
import com.talbera.transaction.bean.RedeemRecordBean
import com.talbera.transaction.datasource.RedeemCodeDataSourceImpl
import kotlinx.coroutines.launch

/**
 * Pages of the redeem history, searched by code, and clearing it (then a refresh is asked for).
 */
class RedeemCodeRecordViewModel(private val dataSource: RedeemCodeDataSourceImpl) : BaseViewModel() {
    private val recordList = MutableLiveData<Event<ApiResultList<List<RedeemRecordBean>>>>()
    private val loadError = MutableLiveData<Event<String>>()
    /**
     * Carries Unit; only the arrival matters.
     */
    private val refresh = MutableLiveData<Event<Any>>()
    private val toast = MutableLiveData<Event<String>>()

    fun recordListLiveData(): LiveData<Event<ApiResultList<List<RedeemRecordBean>>>> = recordList
    fun loadErrorLiveData(): LiveData<Event<String>> = loadError
    fun refreshLiveData(): LiveData<Event<Any>> = refresh
    fun toastLiveData(): LiveData<Event<String>> = toast

    /**
     * A null answer gives an ApiResultList with a null list and page. No loading state is shown.
     */
    fun loadRecords(keyword: String, page: Int) {
        viewModelScope.launch {
            requestApi(errorBlock = { _, msg -> loadError.postValue(Event(msg)) },
                responseCallback = { data, _ -> recordList.postValue(Event(ApiResultList(data?.list, data?.page))) },
                requestCall = { dataSource.queryRedeemCodePage(keyword, page, PAGE_SIZE) })
        }
    }

    fun clearAllRecords() {
        viewModelScope.launch {
            // Both failure and success end up in toast: the server's message on failure, or on
            // success the basic module's clear-success text, followed by the refresh.
            requestApi(errorBlock = { _, msg -> toast.postValue(Event(msg)) },
                responseCallback = { _, _ ->
                    toast.postValue(Event(SingletonHolder.APPLICATION.getString(R.string.basic_clear_success)))
                    refresh.postValue(Event(Unit))
                },
                requestState = { if (it) startLoad() else endLoad() },
                requestCall = { dataSource.fetchRedeemCodeList() })
        }
    }

    companion object {
        /**
         * Records requested per page.
         */
        const val PAGE_SIZE = 20
    }
}
