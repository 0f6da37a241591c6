/*
 * Requests one page of the discover feed for each getDiscoverList call, through requestApi. The
 * whole paged result is posted as one event, and a failure's message goes to errorEvent. The page
 * number is passed on as given; the page size is fixed at 10.
 */
package com.talbera.message.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.talbera.basic.bean.ApiResultList
import com.talbera.basic.data.network.flow.requestApi
import com.talbera.bizlibrary.utils.Event
import com.talbera.bizlibrary.viewmodel.BaseViewModel
import com.talbera.message.bean.DiscoverBean
import com.talbera.message.datasource.DiscoverDataSourceImpl
import kotlinx.coroutines.launch

/** Loads the discover feed a page of [PAGE_SIZE] at a time. */
class DiscoverViewModel(private val dataSource: DiscoverDataSourceImpl) : BaseViewModel() {
    private val _discoverListSuccessEvent = MutableLiveData<Event<ApiResultList<List<DiscoverBean>>>>()
    val discoverListSuccessEvent: LiveData<Event<ApiResultList<List<DiscoverBean>>>> = _discoverListSuccessEvent
    private val _errorEvent = MutableLiveData<Event<String>>()
    val errorEvent: LiveData<Event<String>> = _errorEvent

    fun getDiscoverList(page: Int) {
        viewModelScope.launch {
            // No loading callback is passed here, unlike the pre-install view models, so this
            // request does not call startLoad or endLoad.
            requestApi({ _, msg ->
                _errorEvent.postValue(Event(msg))
            }, { data, _ ->
                _discoverListSuccessEvent.postValue(Event(data))
            }) {
                dataSource.fetchDiscoverList(page, PAGE_SIZE)
            }
        }
    }

    private companion object {
        const val PAGE_SIZE = 10
    }
}
