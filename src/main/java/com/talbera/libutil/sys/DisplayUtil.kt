package com.talbera.libutil.sys

import android.content.Context

/**
 * Screen size in pixels, from the display metrics.
 */
object DisplayUtil {

    fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    fun getScreenHeight(context: Context): Int = context.resources.displayMetrics.heightPixels
}
