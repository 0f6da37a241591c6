package com.talbera.basic.helper

import com.talbera.bizlibrary.utils.FileLogger
import com.talbera.libutil.commonutil.Clog

/**
 * Logs a line to the app's log and to the log file (FileLogger), for tracing a session afterwards.
 */
object LogWrite {
    @JvmStatic
    fun i(tag: String, msg: String) {
        Clog.d(tag, msg)
        FileLogger.log2File("$tag: $msg")
    }
}
