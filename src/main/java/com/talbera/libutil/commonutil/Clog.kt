package com.talbera.libutil.commonutil

import android.util.Log

/**
 * The app's log, over android.util.Log. Nothing is logged while the switch is off; a null
 * message is logged as "null".
 */
object Clog {
    private const val LOG_SWITCH = true

    /**
     * Whether logging is on; FileLogger and the HTTP log follow it too.
     */
    @JvmStatic
    fun isLogSwitch(): Boolean = LOG_SWITCH

    @JvmStatic
    fun d(tag: String, msg: String?) {
        if (LOG_SWITCH) Log.d(tag, msg.toString())
    }

    @JvmStatic
    fun w(tag: String, msg: String?) {
        if (LOG_SWITCH) Log.w(tag, msg.toString())
    }

    @JvmStatic
    fun e(tag: String, msg: String?) {
        if (LOG_SWITCH) Log.e(tag, msg.toString())
    }

    @JvmStatic
    fun e(tag: String, msg: String?, tr: Throwable?) {
        if (LOG_SWITCH) Log.e(tag, msg.toString(), tr)
    }
}
