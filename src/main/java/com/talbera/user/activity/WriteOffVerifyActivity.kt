/*
 * Runs the account-cancellation screen: it picks the signed-in user's phone number, or else the
 * mail address, sends that account a verification code and cancels the account once the user
 * enters the code and confirms. Clicks call `WriteOffModel`, and its one-shot events come back
 * through `bindViewModel`. A successful send starts a resend countdown. A failure that asks for an
 * image captcha opens a captcha dialog that sends the code again with the captcha. A successful
 * cancellation clears the stored user data, returns to the main activity and opens login.
 */
package com.talbera.user.activity

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.talbera.basic.data.DataManager
import com.talbera.basic.data.network.error.API_ERROR
import com.talbera.basic.dialog.ImageVerifyCodeDialog
import com.talbera.basic.global.GlobalData
import com.talbera.basic.global.GlobalJumpUtil
import com.talbera.basic.utils.TimeCountUtil
import com.talbera.basic.utils.UserInfoOperationUtil
import com.talbera.bizlibrary.activity.BaseTitleActivity
import com.talbera.bizlibrary.dialog.CommonDialog
import com.talbera.bizlibrary.utils.EventObserver
import com.talbera.bizlibrary.utils.SystemPrintUtil
import com.talbera.libutil.commonutil.Clog
import com.talbera.libutil.commonutil.MMKVUtil
import com.talbera.libutil.listener.OnNotDoubleClickListener
import com.talbera.libutil.uiutil.ActivityStackMgr
import com.talbera.libutil.uiutil.widget.ToastHelper
import com.talbera.user.R
import com.talbera.user.databinding.UserActivityWriteOffVerifyBinding
import com.talbera.user.viewmodel.UserViewModelFactory
import com.talbera.user.viewmodel.WriteOffModel

class WriteOffVerifyActivity : BaseTitleActivity() {

    /**
     * Lazy, so the view model is built on first use through `createViewModel` with
     * `UserViewModelFactory`.
     */
    private val viewModel by lazy { createViewModel(this) }
    private lateinit var viewBinding: UserActivityWriteOffVerifyBinding
    private var countDownTimeUtil: TimeCountUtil? = null
    /**
     * Both fields stay empty when the user info has neither a phone number nor a mail address; the
     * click handlers check this and show a data-exception toast instead of calling the view model.
     */
    private var accountNumber = ""
    private var accountType = ""

    override fun getContentLayout(): View {
        return viewBinding.root
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before `super.onCreate` so the `lateinit` binding is ready for any
        // `getContentLayout` call made there; reading it earlier would throw
        // `UninitializedPropertyAccessException`.
        viewBinding = UserActivityWriteOffVerifyBinding.inflate(layoutInflater)
        super.onCreate(savedInstanceState)
        setTitleBar(R.string.user_account_cancellation)
        val userInfo = GlobalData.userInfo
        val phoneNumber = userInfo?.phoneNumber ?: ""
        val mail = userInfo?.mail ?: ""
        // Prefer the phone number, fall back to the mail address
        if (phoneNumber.isNotEmpty()){
            accountNumber = phoneNumber
            // `"mobile"` and `"mail"` are the `accountType` values that `sendCaptcha` accepts.
            accountType = "mobile"
        }else if (mail.isNotEmpty()){
            accountNumber = mail
            accountType = "mail"
        }
        Clog.d("WriteOffVerify", "accountNumber：$accountNumber")
        initView()
        bindViewModel()
    }

    private fun initView() {
        viewBinding.tvAccountNumber.text = accountNumber
        viewBinding.tvGetVerifyCode.setOnClickListener(object : OnNotDoubleClickListener(){

            override fun onNotDoubleClick(v: View) {
                if (TextUtils.isEmpty(accountNumber)){
                    ToastHelper.show(resources.getString(R.string.user_data_exception))
                    return
                }
                Clog.d("WriteOffVerify", "viewModel.sendSms")
                // The first request passes an empty image code; a captcha is added only on the
                // retry from the failure observer.
                viewModel.sendSms(accountNumber, accountType, "")
            }
        })
        viewBinding.tvConfirm.setOnClickListener(object : OnNotDoubleClickListener(){
            override fun onNotDoubleClick(v: View) {
                if (TextUtils.isEmpty(accountNumber)){
                    ToastHelper.show(resources.getString(R.string.user_data_exception))
                    return
                }
                // The code is read here, when the user taps, and captured by the dialog's
                // `onConfirm` lambda.
                val code = viewBinding.etVerifyCode.text.toString()
                if (TextUtils.isEmpty(code)){
                    ToastHelper.show(resources.getString(com.talbera.basic.R.string.basic_enter_captcha))
                    return
                }
                val confirmCancelDialog = CommonDialog.create {
                    title = resources.getString(com.talbera.bizlibrary.R.string.base_note)
                    description = resources.getString(R.string.user_confirm_continue_cancel)
                    // The account is cancelled only after the user confirms in this dialog.
                    onConfirm = {
                        viewModel.cancelAccount(accountNumber, code)
                    }
                }
                confirmCancelDialog.show(supportFragmentManager)
            }
        })
    }

    private fun bindViewModel() {
        viewModel.smsSuccessEvent.observe(this, EventObserver {
            Clog.d("WriteOffVerify", "sendSmsSuccess")
            ToastHelper.show(resources.getString(com.talbera.basic.R.string.basic_captcha_has_sent))
            startVerifyCountdown()
        })
        viewModel.smsFailedEvent.observe(this, EventObserver {
            Clog.d("WriteOffVerify", "sendSmsFail")
            // Only this error code opens the captcha dialog. The failure message in `it.second` is
            // shown as a toast in every case, including this one.
            if (it.first == API_ERROR.IMAGE_CAPTCHA.code) {
                //需要过人机验证
                val imageVerifyCodeDialog = ImageVerifyCodeDialog("CAPTCHA") { code ->
                    viewModel.sendSms(accountNumber, accountType, code.trim())
                }
                imageVerifyCodeDialog.show(supportFragmentManager)
            }
            ToastHelper.show(it.second)
        })
        viewModel.cancelSuccessEvent.observe(this, EventObserver {
            ToastHelper.show(resources.getString(R.string.user_succeed_cancel))
            // Local data is cleared before navigation. Any exception from navigating is only
            // printed, so the data stays cleared either way.
            clearUserData()
            try {
                ActivityStackMgr.getInstance().exitToActivity("com.talbera.app.activity.MainActivity")
                GlobalJumpUtil.launchLogin2(this, "write_iff")
            } catch (e: Exception) {
                SystemPrintUtil.out(e.message)
            }
        })
        viewModel.toastMessage.observe(this, EventObserver {
            ToastHelper.show(it)
        })
    }

    private fun clearUserData(){
        // Falls back to 0L when no user id is stored; the `!!` throws if `decodeLong` returns
        // null.
        val userId = MMKVUtil.decodeLong("userId", 0L)
        DataManager.deleteUserInfoFromDatabase(this, userId!!)
        UserInfoOperationUtil.clearUserInfo()
    }


    private fun startVerifyCountdown() {
        viewBinding.tvGetVerifyCode.isEnabled = false
        viewBinding.tvGetVerifyCode.setTextColor(ContextCompat.getColor(this, com.talbera.bizlibrary.R.color.base_color_999999))
        // Cancels any running timer first, so two countdowns never write to the same button.
        if (countDownTimeUtil != null) {
            countDownTimeUtil?.cancel()
            countDownTimeUtil = null
        }
        val prefix: String = resources.getString(com.talbera.basic.R.string.basic_resent_after)
        val getVerifyCodeView = viewBinding.tvGetVerifyCode
        // Shows the remaining seconds on the button while counting down
        countDownTimeUtil = object : TimeCountUtil(getVerifyCodeView) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division drops the fraction. For example, 59500 ms left shows the prefix
                // followed by 59.
                getVerifyCodeView.text = prefix + millisUntilFinished / 1000
            }
        }
        countDownTimeUtil?.setText(resources.getString(com.talbera.basic.R.string.basic_get_captcha))
        countDownTimeUtil?.start()
    }

    override fun onDestroy() {
        // Stops the timer so its ticks no longer update this activity's views after it is
        // destroyed.
        countDownTimeUtil?.cancel()
        countDownTimeUtil = null
        super.onDestroy()
    }

    private fun createViewModel(activity: WriteOffVerifyActivity): WriteOffModel {
        // Scoped to this activity, so the provider returns the same `WriteOffModel` instance for
        // as long as the activity's ViewModel store keeps it.
        return ViewModelProvider(activity, UserViewModelFactory(activity)).get(WriteOffModel::class.java)
    }



}
