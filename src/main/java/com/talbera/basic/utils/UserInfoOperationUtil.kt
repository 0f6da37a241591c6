package com.talbera.basic.utils

import com.talbera.basic.bean.LoginBean
import com.talbera.basic.data.network.HttpManager
import com.talbera.basic.data.network.flow.requestApi
import com.talbera.basic.global.GlobalData
import com.talbera.basic.helper.PushHelper
import com.talbera.libutil.commonutil.Clog
import com.talbera.libutil.commonutil.MMKVUtil
import com.talbera.user.datasource.PersonalDataSourceImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The logged-in user lives in MMKV ("userId", "token", "refreshToken", "Auto_login"), so a later
 * start can restore the session; requests carry the token and user id from there.
 */
object UserInfoOperationUtil {
    @JvmStatic
    fun isUserNotLogin(): Boolean {
        return MMKVUtil.decodeLong("userId", 0L) == 0L || MMKVUtil.decodeString("token", "").isNullOrEmpty()
    }

    @JvmStatic
    fun saveUserInfo(loginBean: LoginBean) {
        MMKVUtil.encode("userId", loginBean.userId.toLong())
        MMKVUtil.encode("token", loginBean.token)
        MMKVUtil.encode("refreshToken", loginBean.refreshToken)
        MMKVUtil.encode("Auto_login", true)
        GlobalData.isToggleLogin = true
        HttpManager.setHeaderInterceptor("Authorization", "Bearer ${loginBean.token}")
        HttpManager.setPostParamsInterceptor("userId", loginBean.userId.toString())
        PushHelper.bindPushToken()
    }

    /** After a login or a restored session: the user's profile, for the screens that read [GlobalData.userInfo] (side menu, transfer). */
    fun loadUserInfo() = CoroutineScope(Dispatchers.IO).launch {
        requestApi(errorBlock = { code, msg -> Clog.e("UserInfo", "profile $code $msg") },
            responseCallback = { data, _ -> GlobalData.userInfo = data },
            requestCall = { PersonalDataSourceImpl().getPersonalInfo() })
    }

    /**
     * MMKV is shared by all of the app's processes, so the saved values already reach them; this
     * process's request headers were set by [saveUserInfo].
     */
    @JvmStatic
    fun updateOtherProcessUserInfo(loginBean: LoginBean) {
        MMKVUtil.encode("Auto_login", loginBean.token.isNotEmpty())
    }

    @JvmStatic
    fun clearUserInfo() {
        MMKVUtil.removeKey("userId")
        MMKVUtil.removeKey("token")
        MMKVUtil.removeKey("refreshToken")
        MMKVUtil.encode("Auto_login", false)
        GlobalData.userInfo = null
        HttpManager.setHeaderInterceptor("Authorization", "")
        HttpManager.setPostParamsInterceptor("userId", "")
    }
}
