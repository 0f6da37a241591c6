/*
 * Sets up Firebase Cloud Messaging push for the app and links the device token to the logged-in
 * user. `pushInit` first checks a build-time resource switch and Google Play Services
 * availability. If either fails, it turns off FCM auto-init, but only when a FirebaseApp already
 * exists. Otherwise it fetches the token asynchronously, stores it in `GlobalData.pushToken`, and
 * calls `bindPushToken`. That method sends the token to the backend on an IO coroutine, and only
 * when a non-zero `userId` is stored in MMKV.
 */
package com.talbera.basic.helper

import android.app.Application
import com.app.biz_variety.R
import com.talbera.basic.api.BasicApiManager
import com.talbera.basic.data.network.flow.requestApi
import com.talbera.basic.global.GlobalData
import com.talbera.libutil.commonutil.Clog
import com.talbera.libutil.commonutil.MMKVUtil
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object PushHelper {
    /**
     * Each call creates a fresh IO scope that is not tied to any lifecycle, so a bind request runs
     * on its own and is not cancelled with any screen.
     */
    private fun createCoroutineScope() = CoroutineScope(Dispatchers.IO)

    /**
     * 是否应初始化推送
     * @param appContext Application
     * @return Boolean
     */
    fun shouldInitPush(appContext: Application): Boolean {
        // `var_switch_push` is a boolean resource, so push can be switched off per build without
        // changing code.
        val switchPush = appContext.resources.getBoolean(R.bool.var_switch_push)
        if (!switchPush) {
            Clog.d("PushHelper", "push switch off, skip FCM")
            return false
        }
        if (!isGooglePlayServicesAvailable(appContext)) {
            Clog.d("PushHelper", "GMS unavailable, skip FCM")
            return false
        }
        return true
    }

    /**
     * 关闭Firebase平台FCM自动初始化（仅在已存在FirebaseApp时）
     * @param appContext Application
     */
    fun disableMessagingAutoInitIfPresent(appContext: Application) {
        // `FirebaseMessaging.getInstance()` relies on a default FirebaseApp. This early return
        // avoids touching messaging when no app has been initialised.
        if (FirebaseApp.getApps(appContext).isEmpty()) {
            return
        }
        try {
            // Any exception here is logged and swallowed, so failing to turn off auto-init never
            // stops startup.
            FirebaseMessaging.getInstance().isAutoInitEnabled = false
        } catch (e: Exception) {
            Clog.d("PushHelper", "skip disable FCM auto-init: ${e.message}")
        }
    }

    /**
     * 初始化推送服务
     * @param appContext Application
     */
    fun pushInit(appContext: Application) {
        if (!shouldInitPush(appContext)) {
            disableMessagingAutoInitIfPresent(appContext)
            return
        }
        Clog.d("PushHelper", "Fetching FCM pushInit")
        // The Task listener runs asynchronously once the token request finishes. A failed task
        // leaves `GlobalData.pushToken` unchanged and skips binding.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            Clog.d("PushHelper", "Fetching FCM registration CompleteListener isSuccessful:${task.isSuccessful}")
            if (!task.isSuccessful) {
                Clog.d("PushHelper", "Fetching FCM registration token failed:${task.exception}")
                return@addOnCompleteListener
            }
            Clog.d("PushHelper", "Fetching FCM registration CompleteListener result:${task.result}")
            // Get new FCM registration token
            GlobalData.pushToken = task.result
            // 需用户登录成功后才绑定Token
            bindPushToken()
        }
    }

    private fun isGooglePlayServicesAvailable(appContext: Application): Boolean {
        // Only `ConnectionResult.SUCCESS` counts as available; any other code, including one that
        // could be resolved by updating the services, disables push.
        val code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(appContext)
        Clog.d("PushHelper", "Google Play Services not available:$code")
        return code == ConnectionResult.SUCCESS
    }

    /**
     * 推送Token绑定用户
     */
    fun bindPushToken() {
        // A missing key decodes to the default 0, which the check below treats as "no stored
        // user".
        val userId = MMKVUtil.decodeLong("userId",0)
        Clog.d("PushHelper", "请求接口推送token绑定用户，userId：$userId")
        val token = GlobalData.pushToken
        Clog.d("PushHelper", "请求接口推送token绑定用户，token：$token")
        // A userId of 0 means no stored user. Binding is skipped when either the user or the token
        // is missing; saving a login (UserInfoOperationUtil.saveUserInfo) calls this again.
        if (userId == 0L) {
            return
        } else if (token.isEmpty()) {
            return
        }
        createCoroutineScope().launch {
            //请求接口
            bindPushTokenRequest()
        }
    }

    /**
     * Reads `GlobalData.pushToken` again when the request is built, not the value checked in
     * `bindPushToken`. Failures are only logged, with no retry.
     */
    private suspend fun bindPushTokenRequest() {
        requestApi(errorBlock = { code, msg -> Clog.d("PushHelper", "bind push token failed: $code $msg") },
            responseCallback = { _, _ -> Clog.d("PushHelper", "push token bound") },
            requestCall = { BasicApiManager.api.bindPushToken(GlobalData.pushToken) })
    }
}
