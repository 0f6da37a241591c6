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
import com.talbera.user.datasource.PersonalDataSourceImpl
import com.google.gson.JsonObject
import kotlinx.coroutines.launch

class MeModel(
    private val dataSource: PersonalDataSourceImpl,
    private val messageDataSource: MessageDataSource
) : BaseViewModel() {
    private val personalInfoLiveData = MutableLiveData<Event<UserInfoBean>>()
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
            requestApi(
                onFail = { error, errMsg ->
                    personalInfoErrorLiveData.postValue(Event(errMsg))
                },
                onSuccess = { data, respMsg ->
                    if (data == null) {
                        val error = API_ERROR.RESULT_DATA_EMPTY
                        personalInfoErrorLiveData.postValue(
                            Event(
                                "${
                                    SingletonHolder.APPLICATION.resources.getString(error.errMsg)

                                }(${error.code})"
                            )
                        )
                        EventTrackingHelper.reportInfo("return_data_error",
                            JsonObject().apply {
                                addProperty("interfaceName", "MeFragment getPersonalInfo")
                                addProperty("dataName", "data == null")
                            })
                    } else
                        personalInfoLiveData.postValue(Event(data))
                },
                onLoading = {
                    loadingLiveData.postValue(Event(it))
                },
                block = { dataSource.getPersonalInfo() }
            )
        }
    }

    fun loadUnreadMessageCount() {
        viewModelScope.launch {
            requestApi(
                onFail = { error, errMsg ->
                    unreadCountErrorLiveData.postValue(Event(errMsg))
                },
                onSuccess = { data, respMsg ->
                    unreadCountLiveData.postValue(Event(data?.unreadCount ?: 0))
                },
                onLoading = {
                    loadingLiveData.postValue(Event(it))
                },
                block = { messageDataSource.getUnreadMessageCount() }
            )
        }
    }

}
