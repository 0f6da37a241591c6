package com.talbera.libutil.commonutil

/**
 * Prints to standard output while the log switch is on.
 */
object SystemPrint {

    fun out(msg: String?) {
        if (Clog.isLogSwitch()) println(msg)
    }
}
