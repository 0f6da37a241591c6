package com.talbera.basic.helper

import com.talbera.bizlibrary.utils.FileLogger
import com.talbera.libutil.commonutil.Clog

/**
 * Steps worth keeping after the fact (entering the player and the like): logged and written to
 * the log file.
 */
object LogWrite {
    @JvmStatic
    fun i(tag: String, msg: String) {
        Clog.d(tag, msg)
        FileLogger.log2File("$tag: $msg")
    }
}
