/*
 * Hides the activity's soft keyboard by delegating to InputMethodUtil.
 */
package com.talbera.bizlibrary.utils

import android.app.Activity
import com.talbera.libutil.sys.InputMethodUtil

object KeyboardUtils {
    fun hideSoftInput(activity: Activity) = InputMethodUtil.hideActivitySoftInput(activity)
}
