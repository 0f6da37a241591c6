/*
 * Loads the profile and sends avatar or nickname changes, each through requestApi in
 * viewModelScope, with the loading state posted to loadingLiveData. Results reach the screen as
 * one-shot Events: the profile, possibly null, on userInfoLiveData, a successful update as Unit,
 * and any failure as its message, with the server's code dropped.
 */
package com.talbera.user.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.talbera.basic.bean.UserInfoBean
import com.talbera.basic.data.network.flow.requestApi
import com.talbera.bizlibrary.utils.Event
import com.talbera.bizlibrary.viewmodel.BaseViewModel
import com.talbera.user.datasource.PersonalDataSourceImpl
import kotlinx.coroutines.launch
import java.io.File

/**
 * The profile, and changes to its avatar or nickname.
 */
class PersonalModel(private val dataSource: PersonalDataSourceImpl) : BaseViewModel() {
    /**
     * Typed as nullable, so an observer must handle a null profile.
     */
    private val userInfo = MutableLiveData<Event<UserInfoBean?>>()
    private val userInfoError = MutableLiveData<Event<String>>()
    private val updateSuccess = MutableLiveData<Event<Unit>>()
    private val updateError = MutableLiveData<Event<String>>()
    private val writeOffSuccess = MutableLiveData<Event<Any?>>()
    private val writeOffError = MutableLiveData<Event<String>>()

    fun userInfoLiveData(): LiveData<Event<UserInfoBean?>> = userInfo
    fun userInfoErrorLiveData(): LiveData<Event<String>> = userInfoError
    fun updateUserSuccessLiveData(): LiveData<Event<Unit>> = updateSuccess
    fun updateUserErrorLiveData(): LiveData<Event<String>> = updateError
    fun writeOffSuccessLiveData(): LiveData<Event<Any?>> = writeOffSuccess
    fun writeOffErrorLiveData(): LiveData<Event<String>> = writeOffError

    /**
     * Each call fetches again and nothing is cached here, so every observer sees a fresh Event.
     */
    fun refreshUserInfo() {
        viewModelScope.launch {
            // A failure leaves the last profile event in place and only posts its message.
            requestApi(
                errorBlock = { _, msg -> userInfoError.value = Event(msg) },
                responseCallback = { data, _ -> userInfo.value = Event(data) },
                requestState = { loadingLiveData.value = Event(it) },
                requestCall = { dataSource.getPersonalInfo() }
            )
        }
    }

    /** Sends the avatar [file], or with no file the [nickName]. */
    fun uploadUserIcon(file: File?, nickName: String) {
        // Both arguments go to updatePersonalInfo together; which one is applied is decided there.
        viewModelScope.launch {
            requestApi(
                errorBlock = { _, msg -> updateError.value = Event(msg) },
                responseCallback = { _, _ -> updateSuccess.value = Event(Unit) },
                requestState = { loadingLiveData.value = Event(it) },
                requestCall = { dataSource.updatePersonalInfo(file, nickName) }
            )
        }
    }
}
