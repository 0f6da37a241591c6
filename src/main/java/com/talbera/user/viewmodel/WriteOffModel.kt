/*
 * Sends an account cancellation with the given verification code from viewModelScope and turns the
 * outcome into events. Failure text goes to toastMessage, success goes to cancelSuccessEvent, and
 * loading state goes to the inherited loadingLiveData.
 */
package com.talbera.user.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.talbera.basic.data.network.flow.requestApi
import com.talbera.bizlibrary.utils.Event
import com.talbera.user.datasource.LoginDataSource
import com.talbera.user.datasource.WriteOffDataSource
import kotlinx.coroutines.launch

/**
 * Cancels the account once the code sent to its phone number or mail address is given.
 */
class WriteOffModel(
    private val dataSource: WriteOffDataSource,
    loginDataSource: LoginDataSource
) : CaptchaViewModel(loginDataSource) {
    /**
     * Only this model posts to these private holders, and screens see them through the read-only
     * LiveData exposed below.
     */
    private val cancelSuccess = MutableLiveData<Event<Unit>>()
    private val toast = MutableLiveData<Event<String>>()
    val cancelSuccessEvent: LiveData<Event<Unit>> = cancelSuccess
    val toastMessage: LiveData<Event<String>> = toast

    fun cancelAccount(account: String, code: String) {
        viewModelScope.launch {
            // account and code are passed to the data source as given, and nothing here checks
            // whether they are empty.
            requestApi(
                errorBlock = { _, msg -> toast.value = Event(msg) },
                responseCallback = { _, _ -> cancelSuccess.value = Event(Unit) },
                requestState = { loadingLiveData.value = Event(it) },
                requestCall = { dataSource.cancelAccount(account, code) }
            )
        }
    }
}
