/*
 * Runs the screen that transfers the selected cloud instances to another account, after the user
 * confirms with a code sent to their own phone or mail. onCreate copies the shared selection and
 * picks the current user's phone, else mail, as the identity that gets the code, then sets up
 * views and observers. Asking for a code calls transferDeviceCaptcha. If the view model asks for a
 * captcha, an image dialog collects one and repeats that request with it. Confirm sends the code,
 * instance IDs and target account to transferDevice, and transferResponse picks the toast and next
 * screen, then finishes.
 */
package com.talbera.device.activity

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.app.biz_variety.R
import com.talbera.basic.R as BasicR
import com.talbera.basic.bean.InstanceBean
import com.talbera.basic.dialog.ImageVerifyCodeDialog
import com.talbera.basic.global.GlobalData
import com.talbera.basic.global.GlobalJumpUtil
import com.talbera.basic.helper.InsDataHelper
import com.talbera.basic.utils.DeepCopyUtils
import com.talbera.basic.utils.TimeCountUtil
import com.talbera.bizlibrary.R as BizR
import com.talbera.bizlibrary.activity.BaseTitleActivity
import com.talbera.bizlibrary.utils.EventObserver
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.device.R as DeviceR
import com.talbera.device.bean.TransferResultBean
import com.talbera.device.databinding.DeviceTransferActivityBinding
import com.talbera.device.viewmodel.DeviceViewModelFactory
import com.talbera.device.viewmodel.TransferDeviceViewModel
import com.talbera.libutil.commonutil.AbstractNetworkHelper
import com.talbera.libutil.uiutil.widget.ToastHelper

//转移设备
class TransferDeviceActivity : BaseTitleActivity() {

    /**
     * Assigned in getContentLayout, so any use before that call throws.
     */
    private lateinit var viewBinding: DeviceTransferActivityBinding
    /**
     * Kept so that a second captcha request arriving while the dialog is still added does not
     * stack another dialog.
     */
    private var verifyCodeDialog: ImageVerifyCodeDialog? = null
    /**
     * Holds the resend countdown, so onDestroy can cancel it.
     */
    private var timeCounter: TimeCountUtil? = null
    /**
     * Both stay empty when the user has neither phone nor mail, and are then sent and masked as
     * empty strings.
     */
    private var account = ""
    private var accountType = ""
    private var selectedInstances: MutableList<InstanceBean> = mutableListOf()
    /**
     * Created on first getViewModel call through the project factory; ViewModelProvider returns
     * the same instance for this activity across configuration changes.
     */
    private val viewModelLazy = lazy {
        ViewModelProvider(
            this,
            DeviceViewModelFactory(this)
        )[TransferDeviceViewModel::class.java]
    }

    override fun getContentLayout(): View {
        viewBinding = DeviceTransferActivityBinding.inflate(layoutInflater)
        return viewBinding.root
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitleBar(DeviceR.string.device_transfer_cloud)
        // The shared selection is handed over once and emptied when this screen finishes, so no
        // later screen reuses it and a recreated one reads it again.
        selectedInstances =
            DeepCopyUtils.deepCopyList(GlobalData.selectInstanceList)
        // Returning here skips initView and observeViewModel, so a screen with nothing selected
        // never reaches the transfer calls.
        if (selectedInstances.isEmpty()) {
            ToastHelper.show(resources.getString(BasicR.string.basic_data_exception_cloud_phone))
            finish()
            return
        }
        val phoneNumber: String = GlobalData.userInfo?.phoneNumber ?: ""
        val email: String = GlobalData.userInfo?.mail ?: ""
        // Phone wins over mail: a user with both gets account = phone number and accountType
        // "mobile".
        if (phoneNumber.isNotEmpty()) {
            account = phoneNumber
            accountType = "mobile"
        } else if (email.isNotEmpty()) {
            account = email
            accountType = "mail"
        }
        initView()
        observeViewModel()
    }

    override fun onDestroy() {
        if (isFinishing) GlobalData.selectInstanceList.clear()
        super.onDestroy()
        // Stops any countdown started after a code was sent.
        timeCounter?.cancel()
    }

    private fun observeViewModel() {
        val viewModel = getViewModel()
        viewModel.toastMsg.observe(
            this,
            EventObserver { msg: String -> ToastHelper.show(msg) })
        // After a successful send, the get-code button is disabled and greyed before the countdown
        // starts. The new timer replaces the reference held in timeCounter.
        viewModel.getCaptchaSuccess.observe(this, EventObserver {
            ToastHelper.show(resources.getString(BasicR.string.basic_captcha_has_sent))
            viewBinding.tvGetVerifyCode.isEnabled = false
            viewBinding.tvGetVerifyCode.setTextColor(resources.getColor(BizR.color.base_color_999999))
            val requestSentContent = resources.getString(BasicR.string.basic_resent_after)
            timeCounter = VerifyCodeCountDownTimer(
                viewBinding,
                requestSentContent,
                viewBinding.tvGetVerifyCode,
                viewBinding.tvGetVerifyCode
            )
            timeCounter?.start()
        })
        // The four branches cover every empty or non-empty pairing of the lists, and each one
        // finishes the screen. Example: 2 successes and 1 failure give the partial-failure tip and
        // the record screen. 3 successes and 0 failures go to the main screen. All-failed and
        // both-empty are treated alike as a failure.
        viewModel.transferResponse.observe(this, EventObserver { info: TransferResultBean ->
            if (info.failList.isNotEmpty() && info.successList.isNotEmpty()) {
                ToastHelper.show(resources.getString(DeviceR.string.device_transfer_failure_tip))
                GlobalJumpUtil.launchTransferDeviceRecord(this, "transfer")
                finish()
            } else if (info.failList.isEmpty() && info.successList.isNotEmpty()) {
                ToastHelper.show(resources.getString(DeviceR.string.device_transfer_success_tip))
                GlobalJumpUtil.launchMain(this)
                finish()
            } else if (info.failList.isNotEmpty() && info.successList.isEmpty()) {
                ToastHelper.show(resources.getString(DeviceR.string.device_transfer_failure))
                GlobalJumpUtil.launchTransferDeviceRecord(this, "transfer")
                finish()
            } else if (info.failList.isEmpty() && info.successList.isEmpty()) {
                ToastHelper.show(resources.getString(DeviceR.string.device_transfer_failure))
                GlobalJumpUtil.launchTransferDeviceRecord(this, "transfer")
                finish()
            }
        })
        // Raised when the code request needs an image captcha first. The dialog's input is then
        // resent through transferDeviceCaptcha.
        viewModel.needCaptchaCode.observe(this, EventObserver {
            showCaptchaDialog()
        })
        // The error tip shown here is hidden again by the next edit of the code field.
        viewModel.verifyTips.observe(this, EventObserver {
            viewBinding.verificationErrorTip.visibility = View.VISIBLE
        })
        viewModel.loadingLiveData.observe(
            this,
            EventObserver { isShow: Boolean ->
                if (isShow) {
                    startLoad()
                } else {
                    endLoad()
                }
            })

    }

    private fun showCaptchaDialog() {
        // Prevents a duplicate dialog while one is already attached.
        if (verifyCodeDialog != null && verifyCodeDialog?.isAdded == true) {
            return
        }
        // The callback gets the typed captcha, trimmed, and repeats the code request with it. With
        // no network it only shows a toast and sends nothing.
        verifyCodeDialog = ImageVerifyCodeDialog("CAPTCHA") {
            if (!AbstractNetworkHelper.isConnected(this@TransferDeviceActivity)) {
                ToastHelper.show(resources.getString(BizR.string.base_network_exception))
                return@ImageVerifyCodeDialog
            }
            getViewModel().transferDeviceCaptcha(
                account, accountType, it.trim()
            )
        }
        // Not cancelable, so the dialog is not dismissed by back or outside taps.
        verifyCodeDialog?.isCancelable = false
        verifyCodeDialog?.show(supportFragmentManager)
    }

    private fun getViewModel() = viewModelLazy.value

    private fun initView() {
        // Phone switch takes priority over the email switch, then the generic hint. Confirm's
        // empty-account toast follows the same order.
        when {
            resources.getBoolean(R.bool.var_switch_phone_captcha) -> {
                viewBinding.etAccountNumber.hint =
                    resources.getString(BasicR.string.basic_enter_mobile_number)
            }
            resources.getBoolean(R.bool.var_switch_email_captcha) -> {
                viewBinding.etAccountNumber.hint = resources.getString(BasicR.string.basic_enter_email)
            }
            else -> {
                viewBinding.etAccountNumber.hint = resources.getString(BasicR.string.basic_enter_account)
            }
        }
        viewBinding.tvSelectedCount.text =
            String.format(
                resources.getString(BasicR.string.basic_selected_device_count),
                selectedInstances.size
            )
        viewBinding.rvInstanceList.adapter = TransferInstanceAdapter(selectedInstances)
        viewBinding.llSelectInstance.setOnClickListener(TransferSelectInstanceClickListener(viewBinding))
        // Checks the account first, then the code, and calls transferDevice only when both are
        // non-empty. The typed account is the target, while the code was sent to the current
        // user's own account. Neither field is trimmed here.
        viewBinding.tvConfirm.setOnFilterFastClickListener {
            if (viewBinding.etAccountNumber.text.toString().isEmpty()) {
                if (resources.getBoolean(R.bool.var_switch_phone_captcha)) {
                    ToastHelper.show(resources.getString(BasicR.string.basic_enter_mobile_number))
                } else if (resources.getBoolean(R.bool.var_switch_email_captcha)) {
                    ToastHelper.show(resources.getString(BasicR.string.basic_enter_email))
                } else {
                    ToastHelper.show(resources.getString(BasicR.string.basic_enter_account))
                }
            } else {
                if (viewBinding.actVerifyCode.text.toString().isEmpty()) {
                    ToastHelper.show(resources.getString(BasicR.string.basic_enter_captcha))
                } else {
                    getViewModel().transferDevice(
                        viewBinding.actVerifyCode.text.toString(),
                        InsDataHelper.getInsIds(selectedInstances),
                        viewBinding.etAccountNumber.text.toString()
                    )
                }
            }
        }
        viewBinding.tvGetVerifyCode.setOnFilterFastClickListener {
            // The empty third argument requests a code without an image captcha. The dialog path
            // fills it in when the view model demands one.
            getViewModel().transferDeviceCaptcha(account, accountType, "")
        }
        // Masks characters 3 to 6 of an account of at least 7 characters, e.g. "13812345678"
        // shows as "138****5678"; a shorter one shows as it is.
        viewBinding.verticalTip.text = String.format(resources.getString(DeviceR.string.device_need_send_captcha_identity), if (account.length < 7) account else account.replaceRange(3,7,"****"))
        // Each edit re-evaluates whether Confirm may be enabled.
        viewBinding.etAccountNumber.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                updateConfirmButton()
            }
        })
        viewBinding.actVerifyCode.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Clears a stale verification error as soon as the code is edited.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                viewBinding.verificationErrorTip.visibility = View.GONE
            }

            override fun afterTextChanged(s: Editable?) {
                updateConfirmButton()
            }
        })
    }

    /**
     * Confirm is enabled, with the enabled background, only while both the account and the code
     * fields are non-empty. Until the first edit it keeps the state set by the layout.
     */
    private fun updateConfirmButton() {
        val hasAllInput = viewBinding.etAccountNumber.text.toString().isNotEmpty() &&
                          viewBinding.actVerifyCode.text.toString().isNotEmpty()

        viewBinding.tvConfirm.isEnabled = hasAllInput
        viewBinding.tvConfirm.setBackgroundResource(
            if (hasAllInput) BasicR.drawable.basic_theme_bg_btn_enable
            else BasicR.drawable.basic_theme_bg_btn_unable
        )
    }
}
