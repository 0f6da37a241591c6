/*
 * Fetches a SKU's coupons through CouponDataSourceImpl. It posts the list, the failure message and
 * the loading state as one-shot events.
 */
package com.talbera.transaction.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.talbera.basic.bean.CouponBean
import com.talbera.basic.data.network.flow.requestApi
import com.talbera.bizlibrary.utils.Event
import com.talbera.bizlibrary.viewmodel.BaseViewModel
import com.talbera.transaction.datasource.CouponDataSourceImpl
import kotlinx.coroutines.launch

/** The coupons usable on one SKU. */
class CouponSelectModel(private val dataSource: CouponDataSourceImpl) : BaseViewModel() {
    private val couponList = MutableLiveData<Event<List<CouponBean>>>()
    private val error = MutableLiveData<Event<String>>()

    fun couponListData(): LiveData<Event<List<CouponBean>>> = couponList
    fun errorData(): LiveData<Event<String>> = error

    /**
     * postValue is used, so the events arrive on the main thread. A null list is posted as empty,
     * and each call starts a new request.
     */
    fun loadCoupons(goodsId: Long) {
        viewModelScope.launch {
            requestApi({ _, msg -> error.postValue(Event(msg)) }, { list, _ -> couponList.postValue(Event(list.orEmpty())) },
                { loadingLiveData.postValue(Event(it)) }) { dataSource.fetchCouponsForGoods(goodsId) }
        }
    }
}
