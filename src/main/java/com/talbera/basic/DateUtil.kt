package com.talbera.basic

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateUtil {
    @JvmStatic
    fun timeToFormat(timeMillis: Long, pattern: String): String {
        return SimpleDateFormat(pattern, Locale.getDefault()).format(Date(timeMillis))
    }

    /** A duration in ms as whole hours, e.g. " 720 hours": the label it follows brings no space. */
    fun convertMillisToHours(context: Context, millis: Long): String =
        context.getString(R.string.basic_hours, millis / 3_600_000L)
}
