/*
 * Runs the code-login page of LoginActivity: requestCaptcha checks the agreement box and the
 * account format, then asks the activity to send a code. The activity calls onCaptchaSent once the
 * code is sent, which opens the code page and starts the resend countdown. initView must run
 * first, because the other methods use its lateinit fields, and release stops the countdown.
 */
package com.talbera.user.biz.login2

import android.view.View
import com.talbera.basic.helper.StringHelper
import com.talbera.basic.utils.TimeCountUtil
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.libutil.uiutil.widget.ToastHelper
import com.talbera.user.R
import com.talbera.user.activity.LoginActivity
import com.talbera.user.databinding.UserActivityLoginBinding

/**
 * Login or sign-up with a code sent to a phone number (SMS_CODE) or mail address (MAIL_CODE):
 * once the code is sent, the code page shows with a resend countdown.
 */
class CaptchaLoginManager {
    private lateinit var activity: LoginActivity
    private lateinit var viewBinding: UserActivityLoginBinding
    /**
     * Set only by a requestCaptcha call that passed its checks; resend and sign-in reuse these
     * values.
     */
    private var loginType = ""
    private var account = ""
    private var timeCount: TimeCountUtil? = null

    fun initView(activity: LoginActivity, viewBinding: UserActivityLoginBinding) {
        this.activity = activity
        this.viewBinding = viewBinding
        val captcha = viewBinding.layoutLoginCaptcha
        // Resend goes out with no image code, to the stored type and account.
        captcha.tvResend.setOnFilterFastClickListener { activity.captchaLoginSend(loginType, account, "") }
        captcha.tvLoginOfCaptcha.setOnFilterFastClickListener {
            val code = captcha.etCaptcha.text.toString().trim()
            if (code.isEmpty()) {
                ToastHelper.show(activity.getString(com.talbera.basic.R.string.basic_enter_captcha))
            } else {
                activity.signIn(loginType, account, code)
            }
        }
    }

    /** type is SMS_CODE or MAIL_CODE. */
    fun requestCaptcha(type: String, account: String) {
        // The agreement box blocks the send only when the flavour's var_switch_agreement is true.
        if (!viewBinding.cbAgreement.isChecked && activity.resources.getBoolean(com.app.biz_variety.R.bool.var_switch_agreement)) {
            ToastHelper.show(activity.getString(R.string.user_agree_agreements_before_login_in))
            return
        }
        // Any type other than SMS_CODE is checked as a mail address.
        val valid = if (type == "SMS_CODE") StringHelper.isMobileNumber(account) else StringHelper.isEmail(account)
        if (!valid) {
            ToastHelper.show(activity.getString(if (type == "SMS_CODE") R.string.user_check_mobile_rule else R.string.user_check_email_rule))
            return
        }
        loginType = type
        this.account = account
        activity.captchaLoginSend(type, account, "")
    }

    fun onCaptchaSent() {
        val captcha = viewBinding.layoutLoginCaptcha
        captcha.tvCaptchaAccount.text = account
        // The old code is cleared so a resend never leaves a stale one in the field.
        captcha.etCaptcha.setText("")
        showCaptchaLayout(true)
        captcha.tvResend.isEnabled = false
        // An earlier countdown is cancelled before the new one starts.
        timeCount?.cancel()
        timeCount = TimeCountUtil(captcha.tvResend).apply {
            setText(activity.getString(com.talbera.basic.R.string.basic_get_captcha))
            start()
        }
    }

    fun showCaptchaLayout(show: Boolean) {
        viewBinding.layoutLoginCaptcha.llLoginCaptcha.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun release() {
        timeCount?.cancel()
    }
}
