/*
 * Measures the full display height in pixels, system bars included.
 */
package com.talbera.bizlibrary.widget

import android.content.Context
import android.util.DisplayMetrics
import android.view.WindowManager

object UIUtils {
    /**
     * The real screen height, including the navigation bar.
     */
    @JvmStatic
    fun getScreenHeightWithVirtualKeyboard(context: Context): Int {
        // getRealMetrics fills this with the whole display, not just the app window.
        val metrics = DisplayMetrics()
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealMetrics(metrics)
        return metrics.heightPixels
    }
}
