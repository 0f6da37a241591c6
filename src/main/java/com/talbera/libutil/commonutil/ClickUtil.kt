package com.talbera.libutil.commonutil

import android.os.SystemClock

/**
 * Filters repeated taps across the whole app.
 */
object ClickUtil {
    private const val MIN_CLICK_INTERVAL = 500L

    // No tap yet: far enough back that the first tap always passes.
    private var lastClickTime = -MIN_CLICK_INTERVAL

    /**
     * True when this call comes less than 500 ms after the last tap that passed; such a tap is
     * not remembered, so the interval counts from the last accepted one.
     */
    fun isFastDoubleClick(): Boolean {
        val time = SystemClock.elapsedRealtime()
        if (time - lastClickTime < MIN_CLICK_INTERVAL) {
            return true
        }
        lastClickTime = time
        return false
    }
}
