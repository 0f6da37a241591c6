package com.talbera.basic.utils

import android.app.Activity
import android.os.Process
import android.view.KeyEvent
import com.talbera.basic.R
import com.talbera.bizlibrary.utils.AppBasicConfigHelper
import com.talbera.libutil.uiutil.widget.ToastHelper

object AppOperationUtil {
    private const val EXIT_INTERVAL = 2000L
    private var lastBackTime = 0L

    /**
     * Finishes every activity and ends the process.
     */
    @JvmStatic
    fun exitApp() {
        AppBasicConfigHelper.activityList.toList().forEach { it.finish() }
        Process.killProcess(Process.myPid())
    }

    /**
     * Back on the main screen asks for a second press within two seconds, then exits.
     */
    @JvmStatic
    fun onKeyDown(activity: Activity, keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode != KeyEvent.KEYCODE_BACK || event.action != KeyEvent.ACTION_DOWN) {
            return false
        }
        val now = System.currentTimeMillis()
        if (now - lastBackTime > EXIT_INTERVAL) {
            lastBackTime = now
            ToastHelper.show(activity.getString(R.string.basic_press_again_exit))
        } else {
            exitApp()
        }
        return true
    }
}
