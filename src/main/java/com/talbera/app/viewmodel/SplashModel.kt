/*
 * The three config requests write straight into the shared GlobalData instead of LiveData, so
 * their results are visible app-wide once a response arrives, and their failures are only logged.
 * The advert and login requests post Events to LiveData. Everything runs in viewModelScope, so
 * leaving the screen cancels coroutines still running.
 */
package com.talbera.app.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.talbera.basic.api.BasicApiManager
import com.talbera.basic.bean.AdvertBean
import com.talbera.basic.data.http.API_URLs
import com.talbera.basic.bean.LoginBean
import com.talbera.basic.data.network.flow.requestApi
import com.talbera.basic.global.GlobalData
import com.talbera.basic.utils.UserInfoOperationUtil
import com.talbera.bizlibrary.utils.Event
import com.talbera.bizlibrary.viewmodel.BaseViewModel
import com.talbera.libutil.commonutil.Clog
import com.talbera.libutil.commonutil.MMKVUtil
import kotlinx.coroutines.launch

/**
 * The splash screen's requests: start-up config into GlobalData, the session refresh and the
 * boot advert.
 */
class SplashModel : BaseViewModel() {
    private val refreshUserLiveData = MutableLiveData<Event<LoginBean>>()
    private val loginSuccessLiveData = MutableLiveData<Event<LoginBean>>()
    private val loginFailLiveData = MutableLiveData<Event<Pair<String, String>>>()
    private val advertListLiveData = MutableLiveData<Event<MutableList<AdvertBean>>>()
    private val advertFailLiveData = MutableLiveData<Event<String>>()

    fun refreshUserEvent(): LiveData<Event<LoginBean>> = refreshUserLiveData
    fun loginSuccessEvent(): LiveData<Event<LoginBean>> = loginSuccessLiveData
    fun loginFailEvent(): LiveData<Event<Pair<String, String>>> = loginFailLiveData
    fun advertListEvent(): LiveData<Event<MutableList<AdvertBean>>> = advertListLiveData
    fun advertFailEvent(): LiveData<Event<String>> = advertFailLiveData

    fun requestInitData() {
        viewModelScope.launch {
            // putAll merges the response into the map. Returned keys replace old values, keys not
            // returned keep theirs, and null data leaves the map untouched.
            requestApi(errorBlock = { code, msg -> Clog.e("SplashModel", "init config $code $msg") },
                responseCallback = { data, _ -> data?.let { GlobalData.systemConfigMap.putAll(it) } },
                requestCall = { BasicApiManager.api.getInitConfig() })
        }
    }

    fun requestSysConfig(keys: String) {
        viewModelScope.launch {
            // Writes into the same map as requestInitData, so for a key both return, whichever
            // response arrives last wins.
            requestApi(errorBlock = { code, msg -> Clog.e("SplashModel", "system config $code $msg") },
                responseCallback = { data, _ -> data?.let { GlobalData.systemConfigMap.putAll(it) } },
                requestCall = { BasicApiManager.api.getSystemConfig(keys) })
        }
    }

    fun requestRmsConfig(types: String) {
        viewModelScope.launch {
            // Each of the three lists is replaced only when its key is present with a non-null
            // value. A type missing from the response keeps the previous GlobalData list.
            requestApi(errorBlock = { code, msg -> Clog.e("SplashModel", "dict config $code $msg") },
                responseCallback = { data, _ ->
                    data?.get("rms_os_version")?.let { GlobalData.configOsList = it }
                    data?.get("rms_proxy_ip_type")?.let { GlobalData.configProxyTypeList = it }
                    data?.get("rms_proxy_ip_protocol")?.let { GlobalData.configProtocolList = it }
                },
                requestCall = { BasicApiManager.api.getDictConfig(types) })
        }
    }

    fun requestAdvert(advertType: String) {
        viewModelScope.launch {
            // A null list is posted as an empty one.
            requestApi(errorBlock = { _, msg -> advertFailLiveData.postValue(Event(msg)) },
                responseCallback = { data, _ -> advertListLiveData.postValue(Event(data ?: mutableListOf())) },
                requestCall = { BasicApiManager.api.getAdverts(API_URLs.GET_CONFIG_ADVERTS, advertType) })
        }
    }

    /**
     * Swaps the stored refresh token for a new session; a refused refresh is a failed auto-login
     * and ends the stored session, so the login screen follows.
     */
    fun refreshLogin() {
        viewModelScope.launch {
            // The failure Pair carries the server code as text, so a code of 401 becomes "401".
            requestApi(errorBlock = { code, msg ->
                UserInfoOperationUtil.clearUserInfo()
                loginFailLiveData.postValue(Event(Pair(code.toString(), msg)))
            },
                responseCallback = { data, msg ->
                    if (data == null) {
                        // A success with no data counts as a failure with an empty code. Unlike
                        // the error path, the stored user info is kept.
                        loginFailLiveData.postValue(Event(Pair("", msg)))
                    } else {
                        // The same LoginBean is posted to both LiveData, so each observer receives
                        // it.
                        refreshUserLiveData.postValue(Event(data))
                        loginSuccessLiveData.postValue(Event(data))
                    }
                },
                requestCall = { BasicApiManager.api.refreshToken(MMKVUtil.decodeString("refreshToken", "") ?: "") })
        }
    }
}
