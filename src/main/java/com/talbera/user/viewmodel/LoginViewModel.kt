package com.talbera.user.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.talbera.basic.bean.LoginBean
import com.talbera.basic.data.db.room.entity.UserEntity
import com.talbera.basic.data.http.encrypt.EncryptUtil
import com.talbera.basic.data.network.error.API_ERROR
import com.talbera.basic.data.network.flow.requestApi
import com.talbera.bizlibrary.utils.Event
import com.talbera.bizlibrary.viewmodel.BaseViewModel
import com.talbera.user.datasource.LoginDataSource
import kotlinx.coroutines.launch

/**
 * Logins of every kind and the codes they need. When the server asks for an image captcha, the
 * screen is told what to retry once the user has typed it.
 */
class LoginViewModel(private val dataSource: LoginDataSource) : BaseViewModel() {
    private val loginFailed = MutableLiveData<Event<String>>()
    private val loginSuccess = MutableLiveData<Event<LoginBean>>()
    private val loginUser = MutableLiveData<Event<UserEntity>>()
    private val loginImageCaptcha = MutableLiveData<Event<Triple<String, String, String>>>()
    private val message = MutableLiveData<Event<String>>()
    private val captchaSent = MutableLiveData<Event<Unit>>()
    private val sendCaptchaImageCode = MutableLiveData<Event<Pair<String, String>>>()

    fun loginFailedEvent(): LiveData<Event<String>> = loginFailed
    fun loginSuccessEvent(): LiveData<Event<LoginBean>> = loginSuccess
    /** The account to remember on this device. */
    fun loginUserEvent(): LiveData<Event<UserEntity>> = loginUser
    /** (method, account, authContent) of a login that needs an image captcha. */
    fun loginImageCaptchaEvent(): LiveData<Event<Triple<String, String, String>>> = loginImageCaptcha
    fun messageEvent(): LiveData<Event<String>> = message
    fun captchaSentEvent(): LiveData<Event<Unit>> = captchaSent
    /** (accountType, account) of a code request that needs an image captcha. */
    fun sendCaptchaImageCodeEvent(): LiveData<Event<Pair<String, String>>> = sendCaptchaImageCode

    /** A password is sent only encrypted; the plain one is remembered for the account list. */
    fun login(method: String, username: String, authContent: String, imageCode: String) {
        val isPassword = method == "ACCOUNT_PASSWORD"
        val content = if (isPassword) EncryptUtil.instance().publicEncrypt(authContent) else authContent
        viewModelScope.launch {
            requestApi(
                errorBlock = { code, msg ->
                    if (code == API_ERROR.IMAGE_CAPTCHA.code) {
                        loginImageCaptcha.value = Event(Triple(method, username, authContent))
                    } else {
                        loginFailed.value = Event(msg)
                    }
                },
                responseCallback = { user, _ ->
                    loginUser.value = Event(UserEntity(user.userId.toLong(), username, if (isPassword) authContent else "",
                        user.token, user.refreshToken, user.loginType, user.loginTime))
                    loginSuccess.value = Event(user)
                },
                requestState = { loadingLiveData.value = Event(it) },
                requestCall = { dataSource.login(method, username, content, imageCode) }
            )
        }
    }

    fun sendLoginCaptcha(accountType: String, account: String, imageCode: String) {
        viewModelScope.launch {
            requestApi(
                errorBlock = { code, msg ->
                    if (code == API_ERROR.IMAGE_CAPTCHA.code) {
                        sendCaptchaImageCode.value = Event(accountType to account)
                    } else {
                        message.value = Event(msg)
                    }
                },
                responseCallback = { _, _ -> captchaSent.value = Event(Unit) },
                requestCall = { dataSource.sendCaptcha(accountType, account, imageCode) }
            )
        }
    }
}
