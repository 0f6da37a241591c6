package com.talbera.basic.utils

import android.content.Context

object ScreenUtils {
    /** The screen as reported with events: "1080x1920@3.0" (pixels and density). */
    @JvmStatic
    fun getMetrics(context: Context?): String {
        val metrics = context?.resources?.displayMetrics ?: return ""
        return "${metrics.widthPixels}x${metrics.heightPixels}@${metrics.density}"
    }
}
