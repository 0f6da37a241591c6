package com.talbera.bizlibrary.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.talbera.bizlibrary.utils.Event

/**
 * Posts loading on and off; screens show or hide their loading dialog from it.
 */
open class BaseViewModel : ViewModel() {
    val loadingLiveData = MutableLiveData<Event<Boolean>>()

    fun startLoad() {
        loadingLiveData.postValue(Event(true))
    }

    fun endLoad() {
        loadingLiveData.postValue(Event(false))
    }
}
