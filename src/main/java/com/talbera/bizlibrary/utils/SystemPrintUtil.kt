package com.talbera.bizlibrary.utils

import com.talbera.libutil.commonutil.Clog

/**
 * Prints caught errors and other messages to the log.
 */
object SystemPrintUtil {
    @JvmStatic
    fun out(msg: String?) {
        Clog.w("SystemPrintUtil", msg)
    }
}
