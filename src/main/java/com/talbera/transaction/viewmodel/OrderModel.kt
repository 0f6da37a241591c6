/*
 * Loads order-list pages and single order details from OrderDataSourceImpl, posting each result or
 * failure as a one-shot Event. The list and its errors are exposed read-only through getters,
 * while the detail streams are public fields.
 */
package com.talbera.transaction.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.talbera.basic.bean.ApiResultList
import com.talbera.basic.data.network.flow.requestApi
import com.talbera.bizlibrary.utils.Event
import com.talbera.bizlibrary.viewmodel.BaseViewModel
import com.talbera.transaction.bean.OrderDetailBean
import com.talbera.transaction.bean.OrderListBean
import com.talbera.transaction.datasource.OrderDataSourceImpl
import kotlinx.coroutines.launch

/**
 * Pages of the order list, and one order's detail: the detail as (orderId, order), its failure as
 * (error code, message).
 */
class OrderModel(private val dataSource: OrderDataSourceImpl) : BaseViewModel() {
    private val orderListLiveData = MutableLiveData<Event<ApiResultList<List<OrderListBean>>>>()
    private val orderListErrorLiveData = MutableLiveData<Event<String>>()
    /**
     * The order id travels with the detail, so an observer can match it to the order it asked for.
     */
    val orderDetail = MutableLiveData<Event<Pair<Long, OrderDetailBean>>>()
    val orderDetailError = MutableLiveData<Event<Pair<Int, String>>>()

    fun getOrderListResult(): LiveData<Event<ApiResultList<List<OrderListBean>>>> = orderListLiveData
    fun getOrderListError(): LiveData<Event<String>> = orderListErrorLiveData

    fun loadOrderList(productTypes: String, ordType: String, keyword: String, pageNo: Int) {
        viewModelScope.launch {
            requestApi(errorBlock = { _, msg -> orderListErrorLiveData.postValue(Event(msg)) },
                responseCallback = { data, _ -> orderListLiveData.postValue(Event(ApiResultList(data?.list, data?.page))) },
                requestCall = { dataSource.fetchOrderList(productTypes, ordType, keyword, pageNo, PAGE_SIZE) })
        }
    }

    fun loadOrderDetail(orderId: Long) {
        viewModelScope.launch {
            // The error keeps the server's code alongside the message.
            requestApi(errorBlock = { code, msg -> orderDetailError.postValue(Event(Pair(code, msg))) },
                responseCallback = { data, _ -> data?.let { orderDetail.postValue(Event(Pair(orderId, it))) } },
                requestCall = { dataSource.fetchOrderDetail(orderId) })
        }
    }

    companion object {
        /**
         * Orders requested per page.
         */
        const val PAGE_SIZE = 20
    }
}
