/*
 * Checks the typed account against the chosen type, has CaptchaSender send a code, then asks
 * SetAccountModel to bind the account. The model's success, error and loading events drive the
 * toasts, the loading view and finishing with RESULT_OK. Whether this binds or changes an account
 * only alters the title and the current-account line.
 */
package com.talbera.user.activity

import android.app.Activity
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.talbera.basic.helper.StringHelper
import com.talbera.bizlibrary.activity.BaseTitleActivity
import com.talbera.bizlibrary.utils.EventObserver
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.libutil.uiutil.widget.ToastHelper
import com.talbera.user.R
import com.talbera.user.biz.CaptchaSender
import com.talbera.user.databinding.UserActivityBindAccountBinding
import com.talbera.user.viewmodel.SetAccountModel
import com.talbera.user.viewmodel.UserViewModelFactory

/**
 * Binds a phone number or mail address (extra "type": "mobile" or "mail") to the account, or
 * replaces the bound one (extra "account"), with the code sent to the new one.
 */
class BindAccountActivity : BaseTitleActivity() {
    private lateinit var viewBinding: UserActivityBindAccountBinding
    /**
     * Created on first use, which comes after super.onCreate.
     */
    private val viewModel by lazy { ViewModelProvider(this, UserViewModelFactory(this))[SetAccountModel::class.java] }
    /**
     * A missing extra gives an empty type, which is handled as mail, since only mobile is checked
     * for.
     */
    private val type by lazy { intent.getStringExtra("type").orEmpty() }

    override fun getContentLayout(): View = viewBinding.root

    override fun onCreate(savedInstanceState: Bundle?) {
        viewBinding = UserActivityBindAccountBinding.inflate(layoutInflater)
        super.onCreate(savedInstanceState)
        val current = intent.getStringExtra("account")
        val mobile = type == "mobile"
        // The title comes from two choices: no account extra means bind, otherwise change; mobile
        // or anything else picks phone or mail.
        setTitleBar(when {
            current == null -> if (mobile) R.string.user_bind_mobile else R.string.user_bind_email
            else -> if (mobile) R.string.user_change_mobile else R.string.user_change_email
        })
        // With no current account the line is hidden, so its formatted text is never seen.
        viewBinding.tvCurrentAccount.visibility = if (current == null) View.GONE else View.VISIBLE
        viewBinding.tvCurrentAccount.text = getString(R.string.user_current_account, current)
        viewBinding.etAccount.setHint(if (mobile) R.string.user_enter_mobile else R.string.user_enter_email)
        val sender = CaptchaSender(this, viewModel, viewBinding.tvGetCode)
        // A code is requested only for a valid account, and is sent with the page's type.
        viewBinding.tvGetCode.setOnFilterFastClickListener { if (checkAccount()) sender.send(account(), type) }
        viewBinding.tvSubmit.setOnFilterFastClickListener {
            val code = viewBinding.etCode.text.toString().trim()
            // The account is checked first, then the code; the bind request is sent only when both
            // pass.
            if (!checkAccount()) return@setOnFilterFastClickListener
            if (code.isEmpty()) {
                ToastHelper.show(getString(com.talbera.basic.R.string.basic_enter_captcha))
            } else {
                viewModel.bindAccount(type, account(), code)
            }
        }
        viewModel.bindSuccessEvent.observe(this, EventObserver {
            ToastHelper.show(getString(R.string.user_bind_success))
            // RESULT_OK is returned to the caller before finishing.
            setResult(Activity.RESULT_OK)
            finish()
        })
        viewModel.errorEvent.observe(this, EventObserver { ToastHelper.show(it) })
        viewModel.loadingLiveData.observe(this, EventObserver { if (it) startLoad() else endLoad() })
    }

    /**
     * Read fresh and trimmed on every call, so edits made after the code request are what get
     * bound.
     */
    private fun account() = viewBinding.etAccount.text.toString().trim()

    private fun checkAccount(): Boolean {
        // Anything other than mobile is checked as mail; a failure shows that type's rule as a
        // toast.
        val valid = if (type == "mobile") StringHelper.isMobileNumber(account()) else StringHelper.isEmail(account())
        if (!valid) ToastHelper.show(getString(if (type == "mobile") R.string.user_check_mobile_rule else R.string.user_check_email_rule))
        return valid
    }
}
