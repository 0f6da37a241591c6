package com.talbera.basic.helper

import com.talbera.bizlibrary.utils.FileLogger
import com.talbera.libutil.commonutil.Clog

/**
 * Logs that are also kept in the log file, for reports of problems.
 */
object LogWrite {
    fun i(tag: String, msg: String) {
        Clog.d(tag, msg)
        FileLogger.log2File(msg, tag)
    }
}
