/*
 * Switches LoginActivity between its password, phone and mail pages, showing one and hiding the
 * other two, and styles each page's login button. initView reopens the page stored under
 * last_login_type_login and sets all three buttons from their current input; the state checks are
 * public so they can be run again as the input changes.
 */
package com.talbera.user.biz.login2

import android.view.View
import android.widget.TextView
import com.talbera.basic.helper.StringHelper
import com.talbera.libutil.commonutil.MMKVUtil
import com.talbera.user.activity.LoginActivity
import com.talbera.user.databinding.UserActivityLoginBinding

/**
 * Which login page shows: account and password, phone number, or mail address. The page of the
 * last successful login comes first.
 */
class PageTypeManager {
    private lateinit var activity: LoginActivity
    private lateinit var viewBinding: UserActivityLoginBinding

    fun initView(activity: LoginActivity, viewBinding: UserActivityLoginBinding) {
        this.activity = activity
        this.viewBinding = viewBinding
        // SMS_CODE opens the phone page, MAIL_CODE the mail page, and anything else, including no
        // stored value, the password page.
        when (MMKVUtil.decodeString("last_login_type_login", "")) {
            "SMS_CODE" -> switchMobileType()
            "MAIL_CODE" -> switchEmailType()
            else -> switchPasswordType()
        }
        updateLoginButton(viewBinding.layoutLoginPassword.tvLoginOfPassword, passwordInputState())
        updateLoginButton(viewBinding.layoutLoginMobile.tvLoginOfMobile, mobileInputState())
        updateLoginButton(viewBinding.layoutLoginEmail.tvLoginOfEmail, emailInputState())
    }

    fun switchPasswordType() = show(viewBinding.layoutLoginPassword.root)

    fun switchMobileType() = show(viewBinding.layoutLoginMobile.root)

    fun switchEmailType() = show(viewBinding.layoutLoginEmail.root)

    private fun show(page: View) {
        // Each call leaves exactly one of the three pages visible.
        for (it in listOf(viewBinding.layoutLoginPassword.root, viewBinding.layoutLoginMobile.root, viewBinding.layoutLoginEmail.root)) {
            it.visibility = if (it == page) View.VISIBLE else View.GONE
        }
    }

    /**
     * The background follows the enabled state, so the two never disagree.
     */
    fun updateLoginButton(button: TextView, enable: Boolean) {
        button.isEnabled = enable
        button.setBackgroundResource(
            if (enable) com.talbera.basic.R.drawable.basic_theme_bg_btn_enable else com.talbera.basic.R.drawable.basic_theme_bg_btn_unable
        )
    }

    fun passwordInputState(): Boolean = viewBinding.layoutLoginPassword.let {
        // Both fields only need to be non-empty; no format is checked here, unlike the phone and
        // mail checks.
        it.actUsername.text.isNotEmpty() && it.etPassword.text.isNotEmpty()
    }

    fun mobileInputState(): Boolean = StringHelper.isMobileNumber(viewBinding.layoutLoginMobile.etUsernameOfPhone.text.toString())

    fun emailInputState(): Boolean = StringHelper.isEmail(viewBinding.layoutLoginEmail.etUsernameOfEmail.text.toString())
}
