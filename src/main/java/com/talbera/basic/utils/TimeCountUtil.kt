package com.talbera.basic.utils

import android.os.CountDownTimer
import android.widget.TextView
import com.talbera.basic.R

/**
 * The 60 s wait before a code can be sent again, counted down on [view]; at the end the view
 * shows the text given with [setText] and can be tapped again.
 */
open class TimeCountUtil(private val view: TextView) : CountDownTimer(60_000L, 1_000L) {
    private var text = ""

    fun setText(text: String) {
        this.text = text
    }

    override fun onTick(millisUntilFinished: Long) {
        view.text = view.context.getString(R.string.basic_resent_after) + millisUntilFinished / 1000
    }

    override fun onFinish() {
        view.text = text
        view.isEnabled = true
    }
}
