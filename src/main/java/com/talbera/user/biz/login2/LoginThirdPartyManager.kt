/*
 * Sets up the login page's row of other sign-in icons. Each icon is shown or hidden by a flavour
 * boolean; the phone and mail icons switch LoginActivity's page, and WeChat, QQ and one-tap start
 * their SDK's login. loginInProgress keeps a second sign-in from starting while one is pending;
 * each SDK result path clears it, and setLoginInProgress lets the activity change it. WeChat's
 * code arrives through LiveDataBus, QQ's result through onActivityResult, and one-tap's result
 * through its callback.
 */
package com.talbera.user.biz.login2

import android.content.Intent
import android.view.View
import androidx.lifecycle.Observer
import cn.jiguang.verifysdk.api.JVerificationInterface
import com.talbera.basic.AppBuildConfig
import com.talbera.bizlibrary.utils.LiveDataBus
import com.talbera.bizlibrary.utils.LiveDataBusKeys
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.libutil.uiutil.widget.ToastHelper
import com.talbera.user.R
import com.talbera.user.activity.LoginActivity
import com.talbera.user.databinding.UserActivityLoginBinding
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import org.json.JSONObject

/**
 * The other ways in: code login by phone or mail, and sign-in with WeChat, QQ or the carrier's
 * one-tap check, each shown by its flavour switch. A sign-in service hands back a code or token,
 * which logs in with the server (LoginActivity.signIn(method, code)).
 */
class LoginThirdPartyManager {
    private lateinit var activity: LoginActivity
    /**
     * True from the start of a WeChat, QQ or one-tap login until its result, error or cancel comes
     * back.
     */
    private var loginInProgress = false
    private var wxApi: IWXAPI? = null

    /** WXEntryActivity posts the code WeChat gave. */
    private val wxCodeObserver = Observer<Any?> { code ->
        loginInProgress = false
        // A posted value that is not a String only ends the pending state.
        if (code is String) activity.signIn("WECHAT", code)
    }

    private val qqListener = object : IUiListener {
        override fun onComplete(response: Any?) {
            // Only a JSONObject response leads to signIn with its access_token; anything else just
            // ends the pending state.
            loginInProgress = false
            (response as? JSONObject)?.optString("access_token")?.let { activity.signIn("QQ", it) }
        }

        override fun onError(error: UiError) {
            loginInProgress = false
            ToastHelper.show(error.errorMessage)
        }

        override fun onCancel() {
            loginInProgress = false
        }
    }

    fun initView(activity: LoginActivity, viewBinding: UserActivityLoginBinding) {
        this.activity = activity
        val other = viewBinding.layoutLoginOther
        val res = activity.resources
        other.ivLoginMobile.visibility = shown(res.getBoolean(com.app.biz_variety.R.bool.var_switch_phone_captcha))
        other.ivLoginEmail.visibility = shown(res.getBoolean(com.app.biz_variety.R.bool.var_switch_email_captcha))
        other.ivLoginWechat.visibility = shown(res.getBoolean(com.app.biz_variety.R.bool.var_login_wechat))
        other.ivLoginQq.visibility = shown(res.getBoolean(com.app.biz_variety.R.bool.var_login_qq))
        other.ivLoginOne.visibility = shown(res.getBoolean(com.app.biz_variety.R.bool.var_login_one))
        other.ivLoginMobile.setOnFilterFastClickListener { activity.switchMobileType() }
        other.ivLoginEmail.setOnFilterFastClickListener { activity.switchEmailType() }
        // WeChat sets the flag inside loginWechat, and only when the request is actually sent.
        other.ivLoginWechat.setOnFilterFastClickListener { if (!loginInProgress) loginWechat() }
        other.ivLoginQq.setOnFilterFastClickListener {
            if (!loginInProgress) {
                loginInProgress = true
                Tencent.createInstance(QQ_APP_ID, activity).login(activity, "all", qqListener)
            }
        }
        other.ivLoginOne.setOnFilterFastClickListener {
            if (!loginInProgress) {
                loginInProgress = true
                JVerificationInterface.loginAuth(activity) { code, content, _ ->
                    loginInProgress = false
                    // Any other result code shows the SDK's content text as a toast.
                    if (code == ONE_TAP_SUCCESS) activity.signIn("ONE_TAP", content) else ToastHelper.show(content)
                }
            }
        }
        // Observed with the activity as owner, so the observer is dropped when the activity is
        // destroyed.
        LiveDataBus.get().with(LiveDataBusKeys.WX_LOGIN_CODE).observe(activity, wxCodeObserver)
    }

    private fun shown(on: Boolean) = if (on) View.VISIBLE else View.GONE

    private fun loginWechat() {
        // The api is kept in wxApi so release can detach it.
        val api = WXAPIFactory.createWXAPI(activity, AppBuildConfig.WECHAT_APP_ID, true).also { wxApi = it }
        // Without WeChat installed, the flag stays false and nothing is sent.
        if (!api.isWXAppInstalled) {
            ToastHelper.show(activity.getString(R.string.user_wechat_not_installed))
            return
        }
        api.registerApp(AppBuildConfig.WECHAT_APP_ID)
        // sendReq's result becomes the flag, so a failed send leaves the icons clickable.
        loginInProgress = api.sendReq(SendAuth.Req().apply {
            scope = "snsapi_userinfo"
            state = "login"
        })
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The QQ result reaches qqListener only if LoginActivity forwards its own onActivityResult
        // here.
        Tencent.onActivityResultData(requestCode, resultCode, data, qqListener)
    }

    fun setLoginInProgress(inProgress: Boolean) {
        // Lets the activity set or clear the pending state from outside the SDK callbacks.
        loginInProgress = inProgress
    }

    fun release() {
        wxApi?.detach()
    }

    companion object {
        /** The QQ app id of this flavour; like the WeChat one, not set in this build. */
        private const val QQ_APP_ID = ""
        private const val ONE_TAP_SUCCESS = 6000
    }
}
