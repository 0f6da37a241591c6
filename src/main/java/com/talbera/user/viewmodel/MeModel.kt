/*
 * View model for the personal page that loads the profile and the unread message count and logs
 * out, each through requestApi inside viewModelScope. Results and errors go out as one-shot Event
 * values on separate LiveData. Every request's loading state is posted to loadingLiveData, which
 * comes from BaseViewModel. A profile response without data becomes an error message and a
 * tracking report, while a missing unread count reads as 0.
 */
package com.talbera.user.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.talbera.basic.SingletonHolder
import com.talbera.basic.bean.UserInfoBean
import com.talbera.basic.data.network.error.API_ERROR
import com.talbera.basic.data.network.flow.requestApi
import com.talbera.basic.datasource.MessageDataSource
import com.talbera.basic.helper.report.EventTrackingHelper
import com.talbera.bizlibrary.utils.Event
import com.talbera.bizlibrary.viewmodel.BaseViewModel
import com.talbera.user.datasource.LoginDataSource
import com.talbera.user.datasource.PersonalDataSourceImpl
import com.google.gson.JsonObject
import kotlinx.coroutines.launch

class MeModel(
    private val dataSource: PersonalDataSourceImpl,
    private val messageDataSource: MessageDataSource,
    private val loginDataSource: LoginDataSource
) : BaseViewModel() {
    private val personalInfoLiveData = MutableLiveData<Event<UserInfoBean>>()
    /**
     * This alias and the read-only getter below refer to the same object as personalInfoLiveData.
     */
    private val _personalInfo = personalInfoLiveData
    val personalInfo: LiveData<Event<UserInfoBean>>
        get() = _personalInfo

    private val personalInfoErrorLiveData = MutableLiveData<Event<String>>()
    val personalInfoError: LiveData<Event<String>>
        get() = personalInfoErrorLiveData

    private val unreadCountLiveData = MutableLiveData<Event<Int>>()
    private val _unreadCount = unreadCountLiveData
    val unreadCount: LiveData<Event<Int>>
        get() = _unreadCount

    private val unreadCountErrorLiveData = MutableLiveData<Event<String>>()
    private val unreadCountError: LiveData<Event<String>> = unreadCountErrorLiveData

    fun loadPersonalInfo() {
        viewModelScope.launch {
            // postValue may be called from any thread. LiveData delivers only the latest pending
            // value on the main thread.
            requestApi(
                errorBlock = { error, errMsg ->
                    personalInfoErrorLiveData.postValue(Event(errMsg))
                },
                responseCallback = { data, respMsg ->
                    if (data == null) {
                        // An empty body is treated like a failed request. The message is the
                        // localized RESULT_DATA_EMPTY text followed by its code in brackets, such
                        // as "text(code)".
                        val error = API_ERROR.RESULT_DATA_EMPTY
                        personalInfoErrorLiveData.postValue(
                            Event(
                                "${
                                    SingletonHolder.APPLICATION.resources.getString(error.errMsg)

                                }(${error.code})"
                            )
                        )
                        // The case is also recorded as a return_data_error tracking event that
                        // names the call and the null condition.
                        EventTrackingHelper.reportInfo("return_data_error",
                            JsonObject().apply {
                                addProperty("interfaceName", "MeFragment getPersonalInfo")
                                addProperty("dataName", "data == null")
                            })
                    } else
                        personalInfoLiveData.postValue(Event(data))
                },
                requestState = {
                    loadingLiveData.postValue(Event(it))
                },
                requestCall = { dataSource.getPersonalInfo() }
            )
        }
    }

    fun loadUnreadMessageCount() {
        viewModelScope.launch {
            // A null body or a null unreadCount emits 0, not an error.
            requestApi(
                errorBlock = { error, errMsg ->
                    unreadCountErrorLiveData.postValue(Event(errMsg))
                },
                responseCallback = { data, respMsg ->
                    unreadCountLiveData.postValue(Event(data?.unreadCount ?: 0))
                },
                requestState = {
                    loadingLiveData.postValue(Event(it))
                },
                requestCall = { messageDataSource.getUnreadMessageCount() }
            )
        }
    }

    private val logoutLiveData = MutableLiveData<Event<Unit>>()
    /**
     * Fires after logout whether or not the server call succeeded.
     */
    val logoutEvent: LiveData<Event<Unit>>
        get() = logoutLiveData

    /** The session ends on this device even when the server cannot be told. */
    fun logout() {
        viewModelScope.launch {
            // Both the error and success paths emit the same logout event. value is set directly,
            // and LiveData requires that to happen on the main thread.
            requestApi(
                errorBlock = { _, _ -> logoutLiveData.value = Event(Unit) },
                responseCallback = { _, _ -> logoutLiveData.value = Event(Unit) },
                requestState = { loadingLiveData.value = Event(it) },
                requestCall = { loginDataSource.logout() }
            )
        }
    }
}
