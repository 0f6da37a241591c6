/*
 * Sends a redeem request through RedeemCodeDataSourceImpl and shows loading while it runs. It
 * posts the result, or the failure message as a toast, as one-shot events.
 */
package com.talbera.transaction.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.talbera.basic.bean.ExchangeCPhoneResultBean
import com.talbera.basic.data.network.flow.requestApi
import com.talbera.bizlibrary.utils.Event
import com.talbera.bizlibrary.viewmodel.BaseViewModel
import com.talbera.transaction.datasource.RedeemCodeDataSourceImpl
import kotlinx.coroutines.launch

/**
 * Redeems codes, for new phones (type "0") or to renew phones (type "1", one instance id a code).
 */
class RedeemCodeUseModel(private val dataSource: RedeemCodeDataSourceImpl) : BaseViewModel() {
    private val exchangeResult = MutableLiveData<Event<ExchangeCPhoneResultBean>>()
    /**
     * Carries failure messages from the server.
     */
    private val toast = MutableLiveData<Event<String>>()

    fun exchangeResultLiveData(): LiveData<Event<ExchangeCPhoneResultBean>> = exchangeResult
    fun toastLiveData(): LiveData<Event<String>> = toast

    /** codes and instanceIds are comma-joined. */
    fun exchangeCPhone(codes: String, type: String, instanceIds: String, osVersion: String) {
        viewModelScope.launch {
            // All four arguments go to the data source unchanged. A null answer posts no result.
            requestApi(errorBlock = { _, msg -> toast.postValue(Event(msg)) },
                responseCallback = { data, _ -> data?.let { exchangeResult.postValue(Event(it)) } },
                requestState = { if (it) startLoad() else endLoad() },
                requestCall = { dataSource.exchangeRedeemCodes(codes, type, instanceIds, osVersion) })
        }
    }
}
