package com.talbera.picturelib.utils

import android.os.SystemClock

object DoubleUtils {
    private const val TIME = 600L
    private var lastClickTime = -TIME

    /** True for a tap that comes within 600 ms of the previous one. */
    fun isFastDoubleClick(): Boolean {
        val time = SystemClock.elapsedRealtime()
        if (time - lastClickTime < TIME) return true
        lastClickTime = time
        return false
    }
}
