/*
 * Runs the password calls through one helper, request, which launches requestApi in
 * viewModelScope, posts the loading state, and turns success or failure into the given pair of
 * events. changePassword and resetPassword share changeSuccess and errorMessage, so an observer
 * cannot tell them apart; setMemberPassword has its own pair. As a CaptchaViewModel, it also sends
 * the code a reset needs.
 */
package com.talbera.user.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.talbera.basic.bean.ApiBaseResult
import com.talbera.basic.data.network.flow.requestApi
import com.talbera.bizlibrary.utils.Event
import com.talbera.user.datasource.LoginDataSource
import com.talbera.user.datasource.PasswordDataSource
import kotlinx.coroutines.launch

/**
 * Changing, setting and resetting the password. Every password arrives here already encrypted.
 */
class PasswordModel(
    private val dataSource: PasswordDataSource,
    loginDataSource: LoginDataSource
) : CaptchaViewModel(loginDataSource) {
    private val error = MutableLiveData<Event<String>>()
    private val changed = MutableLiveData<Event<Unit>>()
    private val passwordSet = MutableLiveData<Event<Unit>>()
    private val passwordSetError = MutableLiveData<Event<String>>()

    fun errorMessage(): LiveData<Event<String>> = error
    fun changeSuccess(): LiveData<Event<Unit>> = changed
    fun setPasswordSuccess(): LiveData<Event<Unit>> = passwordSet
    fun setPasswordError(): LiveData<Event<String>> = passwordSetError

    fun changePassword(oldPwd: String, newPwd: String) =
        request(changed, error) { dataSource.updatePassword(oldPwd, newPwd) }

    /**
     * Reports through setPasswordSuccess and setPasswordError, not the shared change events.
     */
    fun setMemberPassword(password: String) =
        request(passwordSet, passwordSetError) { dataSource.setMemberPassword(password) }

    /** Forgotten password: the code sent to [account] authorises the new one. Success is [changeSuccess]. */
    fun resetPassword(account: String, password: String, code: String, accountType: String) =
        request(changed, error) { dataSource.setPassword(account, password, code, accountType) }

    /**
     * Only the message of a failure is kept; the server's code is dropped, unlike
     * CaptchaViewModel, which passes it on.
     */
    private fun request(success: MutableLiveData<Event<Unit>>, failure: MutableLiveData<Event<String>>,
                        call: suspend () -> ApiBaseResult<Any>) {
        // Each call launches its own coroutine, so two quick calls run side by side and post their
        // events in whatever order they finish.
        viewModelScope.launch {
            requestApi(
                errorBlock = { _, msg -> failure.value = Event(msg) },
                responseCallback = { _, _ -> success.value = Event(Unit) },
                requestState = { loadingLiveData.value = Event(it) },
                requestCall = call
            )
        }
    }
}
