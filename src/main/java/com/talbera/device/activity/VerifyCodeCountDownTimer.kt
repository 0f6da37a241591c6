package com.talbera.device.activity

import android.widget.TextView
import com.talbera.basic.R
import com.talbera.basic.utils.TimeCountUtil
import com.talbera.device.databinding.DeviceTransferActivityBinding

/** The transfer screen's wait before another code: [view] counts down, then [button] asks for a code again in the theme colour. */
class VerifyCodeCountDownTimer(private val binding: DeviceTransferActivityBinding, text: String, view: TextView, private val button: TextView) :
    TimeCountUtil(view) {
    init {
        setText(binding.root.context.getString(R.string.basic_get_captcha))
    }

    override fun onFinish() {
        super.onFinish()
        button.setTextColor(binding.root.context.getColor(com.talbera.bizlibrary.R.color.var_color_theme))
    }
}
