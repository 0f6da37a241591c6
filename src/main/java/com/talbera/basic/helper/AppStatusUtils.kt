package com.talbera.basic.helper

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process

object AppStatusUtils {
    /**
     * The name of the process this code runs in; the main process has the application id.
     */
    @JvmField
    var myProcessName: String? = null

    @JvmStatic
    fun setMyProcessName(context: Context) {
        myProcessName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName()
        } else {
            (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).runningAppProcesses
                ?.firstOrNull { it.pid == Process.myPid() }?.processName
        }
    }
}
