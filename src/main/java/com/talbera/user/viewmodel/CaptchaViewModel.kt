package com.talbera.user.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.talbera.basic.data.network.flow.requestApi
import com.talbera.bizlibrary.utils.Event
import com.talbera.bizlibrary.viewmodel.BaseViewModel
import com.talbera.user.datasource.LoginDataSource
import kotlinx.coroutines.launch

/**
 * Sends a verification code to a phone number or mail address. A failure carries the server's
 * code, so the screen can ask for an image captcha (API_ERROR.IMAGE_CAPTCHA) and send again.
 */
open class CaptchaViewModel(private val loginDataSource: LoginDataSource) : BaseViewModel() {
    private val smsSuccess = MutableLiveData<Event<Unit>>()
    private val smsFailed = MutableLiveData<Event<Pair<Int, String>>>()
    val smsSuccessEvent: LiveData<Event<Unit>> = smsSuccess
    val smsFailedEvent: LiveData<Event<Pair<Int, String>>> = smsFailed

    /** type is "mobile" or "mail". */
    fun sendSms(account: String, type: String, imageCode: String) {
        viewModelScope.launch {
            requestApi(
                errorBlock = { code, msg -> smsFailed.value = Event(code to msg) },
                responseCallback = { _, _ -> smsSuccess.value = Event(Unit) },
                requestState = { loadingLiveData.value = Event(it) },
                requestCall = { loginDataSource.sendCaptcha(type, account, imageCode) }
            )
        }
    }
}
