package com.talbera.libutil.commonutil

import android.content.Context

/**
 * Converts density-independent pixels to pixels.
 */
object DpToPxUtil {

    /**
     * The pixel count for dpValue on this screen, rounded.
     */
    fun dip2px(context: Context, dpValue: Float): Int {
        return (dpValue * context.resources.displayMetrics.density + 0.5f).toInt()
    }
}
