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

    /** A span in milliseconds as days, hours, minutes and seconds, leaving out the zero parts ("" for none). */
    fun getIntervalTimes(context: Context, millis: Long): String {
        val s = millis / 1000
        return listOf(s / 86400 to R.string.basic_day, s % 86400 / 3600 to R.string.basic_hour,
            s % 3600 / 60 to R.string.basic_minute, s % 60 to R.string.basic_second)
            .filter { it.first > 0 }.joinToString("") { "${it.first}" + context.getString(it.second) }
    }
    /** A span in ms roughly, in its largest whole unit: days, else hours, else minutes. */
    fun getProbablyDate(context: Context, millis: Long): String {
        val s = millis / 1000
        return when {
            s >= 86400 -> "${s / 86400}" + context.getString(R.string.basic_day)
            s >= 3600 -> "${s / 3600}" + context.getString(R.string.basic_hour)
            else -> "${s / 60}" + context.getString(R.string.basic_minute)
        }
    }
    /** A duration in ms as whole hours, e.g. " 720 hours": the label it follows brings no space. */
    fun convertMillisToHours(context: Context, millis: Long): String =
        context.getString(R.string.basic_hours, millis / 3_600_000L)
}
