/*
 * Resets a password in two steps. The account's form decides whether it is a phone number or a
 * mail address, and CaptchaSender sends a code to it. submit then checks the code and password
 * before PasswordModel.resetPassword gets the encrypted password. Success finishes with RESULT_OK;
 * errors and loading come from the model's events.
 */
package com.talbera.user.activity

import android.app.Activity
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.talbera.basic.data.http.encrypt.EncryptUtil
import com.talbera.basic.helper.StringHelper
import com.talbera.bizlibrary.activity.BaseTitleActivity
import com.talbera.bizlibrary.utils.EventObserver
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.libutil.uiutil.widget.ToastHelper
import com.talbera.user.R
import com.talbera.user.biz.CaptchaSender
import com.talbera.user.databinding.UserActivityForgetPasswordBinding
import com.talbera.user.viewmodel.PasswordModel
import com.talbera.user.viewmodel.UserViewModelFactory

/**
 * A forgotten password is replaced with the code sent to the account's phone number or mail
 * address.
 */
class ForgetPasswordActivity : BaseTitleActivity() {
    private lateinit var viewBinding: UserActivityForgetPasswordBinding
    private val viewModel by lazy { ViewModelProvider(this, UserViewModelFactory(this))[PasswordModel::class.java] }

    override fun getContentLayout(): View = viewBinding.root

    override fun onCreate(savedInstanceState: Bundle?) {
        viewBinding = UserActivityForgetPasswordBinding.inflate(layoutInflater)
        super.onCreate(savedInstanceState)
        setTitleBar(R.string.user_forget_password)
        val sender = CaptchaSender(this, viewModel, viewBinding.tvGetCode)
        viewBinding.tvGetCode.setOnFilterFastClickListener {
            // Nothing is sent when the account is neither form; accountType has already shown the
            // hint.
            accountType()?.let { sender.send(account(), it) }
        }
        viewBinding.tvSubmit.setOnFilterFastClickListener { submit() }
        viewModel.changeSuccess().observe(this, EventObserver {
            ToastHelper.show(getString(R.string.user_succeed_set_password))
            setResult(Activity.RESULT_OK)
            finish()
        })
        viewModel.errorMessage().observe(this, EventObserver { ToastHelper.show(it) })
        viewModel.loadingLiveData.observe(this, EventObserver { if (it) startLoad() else endLoad() })
    }

    private fun account() = viewBinding.etAccount.text.toString().trim()

    /** "mobile" or "mail" by the account's form; null (with a hint) when it is neither. */
    private fun accountType(): String? = when {
        // The phone number test runs first, so text matching both forms counts as mobile.
        StringHelper.isMobileNumber(account()) -> "mobile"
        StringHelper.isEmail(account()) -> "mail"
        else -> null.also { ToastHelper.show(getString(R.string.user_check_mobile_or_email)) }
    }

    private fun submit() {
        // The type is worked out again from the current text, not kept from the code request.
        val type = accountType() ?: return
        val code = viewBinding.etCode.text.toString().trim()
        // Not trimmed, unlike the account and code, so spaces count toward the rule and the match.
        val password = viewBinding.etPassword.text.toString()
        // Checks run in order and stop at the first failure: code present, password rule,
        // confirmation equal.
        when {
            code.isEmpty() -> ToastHelper.show(getString(com.talbera.basic.R.string.basic_enter_captcha))
            !StringHelper.checkPassWordNO(password) -> ToastHelper.show(getString(R.string.user_check_password_rule))
            password != viewBinding.etConfirmPassword.text.toString() ->
                ToastHelper.show(getString(R.string.user_password_and_confirm_inconsistent))
            else -> viewModel.resetPassword(account(), EncryptUtil.instance().publicEncrypt(password), code, type)
        }
    }
}
