/*
 * Each request runs in viewModelScope through requestApi and posts its result, wrapped in an
 * Event, to a private MutableLiveData that the screen sees only as read-only LiveData. Because
 * postValue is used, results can come from any thread, and only the latest value still pending
 * when the main thread runs is delivered.
 */
package com.talbera.app.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talbera.basic.api.BasicApiManager
import com.talbera.basic.bean.AdvertBean
import com.talbera.basic.data.http.API_URLs
import com.talbera.basic.bean.ReminderPopupBean
import com.talbera.basic.bean.VersionBean
import com.talbera.basic.data.network.flow.requestApi
import com.talbera.bizlibrary.utils.Event
import kotlinx.coroutines.launch

/**
 * The main screen's requests: the version check, the home advert, reminders and read marks.
 */
class MainModel : ViewModel() {
    private val versionLiveData = MutableLiveData<Event<VersionBean?>>()
    private val versionErrorLiveData = MutableLiveData<Event<String>>()
    private val advertLiveData = MutableLiveData<Event<List<AdvertBean>>>()
    private val advertErrorLiveData = MutableLiveData<Event<String>>()
    private val reminderLiveData = MutableLiveData<Event<List<ReminderPopupBean>>>()
    private val messageReadLiveData = MutableLiveData<Event<Boolean>>()
    private val loadingLiveData = MutableLiveData<Event<Boolean>>()

    fun getVersionLiveData(): LiveData<Event<VersionBean?>> = versionLiveData
    fun getVersionErrorLiveData(): LiveData<Event<String>> = versionErrorLiveData
    fun getAdvertLiveData(): LiveData<Event<List<AdvertBean>>> = advertLiveData
    fun getAdvertErrorLiveData(): LiveData<Event<String>> = advertErrorLiveData
    fun getReminderLiveData(): LiveData<Event<List<ReminderPopupBean>>> = reminderLiveData
    fun getMessageReadLiveData(): LiveData<Event<Boolean>> = messageReadLiveData
    fun getLoadingLiveData(): LiveData<Event<Boolean>> = loadingLiveData

    fun checkAppVersion() {
        viewModelScope.launch {
            // versionLiveData can carry null when the server returns no data, unlike the advert
            // path, which substitutes an empty list.
            requestApi(errorBlock = { _, msg -> versionErrorLiveData.postValue(Event(msg)) },
                responseCallback = { data, _ -> versionLiveData.postValue(Event(data)) },
                requestCall = { BasicApiManager.api.checkVersion() })
        }
    }

    fun loadAdvert(advertType: String) {
        viewModelScope.launch {
            // Errors post their message to a separate error LiveData. A null list is posted as
            // empty, so advert observers never receive null.
            requestApi(errorBlock = { _, msg -> advertErrorLiveData.postValue(Event(msg)) },
                responseCallback = { data, _ -> advertLiveData.postValue(Event(data ?: emptyList())) },
                requestCall = { BasicApiManager.api.getAdverts(API_URLs.GET_CONFIG_ADVERTS, advertType) })
        }
    }

    fun loadReminders(remindTypes: String) {
        viewModelScope.launch {
            // No errorBlock is passed, so a failed request posts nothing to reminderLiveData.
            requestApi(responseCallback = { data, _ -> reminderLiveData.postValue(Event(data ?: emptyList())) },
                requestCall = { BasicApiManager.api.getReminders(remindTypes) })
        }
    }

    fun reportMessageRead(messageIds: String) {
        viewModelScope.launch {
            // Success and failure share one LiveData: true when the server accepts the read marks,
            // false on error. The response data itself is ignored.
            requestApi(errorBlock = { _, _ -> messageReadLiveData.postValue(Event(false)) },
                responseCallback = { _, _ -> messageReadLiveData.postValue(Event(true)) },
                requestCall = { BasicApiManager.api.readMessages(messageIds) })
        }
    }
}
