/*
 * Sends a request that binds a phone number or mail address, with its verification code, and
 * reports the outcome as one-shot events. bindAccount runs inside viewModelScope, so the request
 * is cancelled when the model is cleared. requestApi gets three callbacks: failure text goes to
 * errorEvent, success goes to bindSuccessEvent, and loading state goes to the inherited
 * loadingLiveData.
 */
package com.talbera.user.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.talbera.basic.data.network.flow.requestApi
import com.talbera.bizlibrary.utils.Event
import com.talbera.user.datasource.LoginDataSource
import com.talbera.user.datasource.SetAccountDataSource
import kotlinx.coroutines.launch

/**
 * Binds a phone number or mail address to the account, with the code sent to it.
 */
class SetAccountModel(
    private val dataSource: SetAccountDataSource,
    loginDataSource: LoginDataSource
) : CaptchaViewModel(loginDataSource) {
    /**
     * Only this model posts to these private holders, and screens read them through the read-only
     * LiveData fields below.
     */
    private val bound = MutableLiveData<Event<Unit>>()
    private val error = MutableLiveData<Event<String>>()
    val bindSuccessEvent: LiveData<Event<Unit>> = bound
    val errorEvent: LiveData<Event<String>> = error

    /** type is "mobile" or "mail". */
    fun bindAccount(type: String, account: String, code: String) {
        viewModelScope.launch {
            // type is compared exactly, so any value other than "mobile", such as "Mobile", takes
            // the mail call.
            requestApi(
                errorBlock = { _, msg -> error.value = Event(msg) },
                responseCallback = { _, _ -> bound.value = Event(Unit) },
                requestState = { loadingLiveData.value = Event(it) },
                requestCall = {
                    if (type == "mobile") dataSource.setMobileAccount(account, code) else dataSource.setEmailAccount(account, code)
                }
            )
        }
    }
}
