package com.talbera.libutil.commonutil

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Time formatting.
 */
object TimeUtil {

    /**
     * Epoch milliseconds as local "yyyy-MM-dd HH:mm:ss".
     */
    fun LongToDateTime(time: Long): String {
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(time))
    }
}
