/*
 * Drives a get-code button: send stores the account and type and asks CaptchaViewModel for a code.
 * The success event starts a resend countdown on the button, and the failure event may open an
 * image-captcha dialog that sends again.
 */
package com.talbera.user.biz

import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.talbera.basic.R
import com.talbera.basic.data.network.error.API_ERROR
import com.talbera.basic.dialog.ImageVerifyCodeDialog
import com.talbera.basic.utils.TimeCountUtil
import com.talbera.bizlibrary.utils.EventObserver
import com.talbera.libutil.uiutil.widget.ToastHelper
import com.talbera.user.viewmodel.CaptchaViewModel

/**
 * A form's get-code [button]: sends the code, counts down to the next send, and asks for an image
 * captcha when the server wants one.
 */
class CaptchaSender(private val activity: FragmentActivity, private val model: CaptchaViewModel, private val button: TextView) {
    private var timeCount: TimeCountUtil? = null
    /**
     * Kept so the image-captcha dialog can resend to the same account and type.
     */
    private var account = ""
    private var type = ""

    init {
        model.smsSuccessEvent.observe(activity, EventObserver {
            ToastHelper.show(activity.getString(R.string.basic_captcha_has_sent))
            button.isEnabled = false
            // A countdown still running from an earlier send is stopped before the new one starts.
            timeCount?.cancel()
            timeCount = TimeCountUtil(button).apply {
                setText(activity.getString(R.string.basic_get_captcha))
                start()
            }
        })
        model.smsFailedEvent.observe(activity, EventObserver { (code, msg) ->
            if (code == API_ERROR.IMAGE_CAPTCHA.code) {
                // The dialog's typed code goes back through send with the stored account and type;
                // the message toast below still shows.
                ImageVerifyCodeDialog("CAPTCHA") { send(account, type, it) }.show(activity.supportFragmentManager)
            }
            ToastHelper.show(msg)
        })
        activity.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                // Stops the countdown when the activity is destroyed.
                timeCount?.cancel()
            }
        })
    }

    /** type is "mobile" or "mail". */
    fun send(account: String, type: String, imageCode: String = "") {
        this.account = account
        this.type = type
        model.sendSms(account, type, imageCode)
    }
}
