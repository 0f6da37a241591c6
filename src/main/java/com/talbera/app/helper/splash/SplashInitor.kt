package com.talbera.app.helper.splash

import android.app.Activity
import com.talbera.basic.helper.anr.ANRLogHelper
import com.talbera.bizlibrary.utils.FileLogger

/**
 * Start-up work the splash screen runs once the user has agreed to the privacy policy.
 */
class SplashInitor(private var activity: Activity?) {
    fun init() {
        activity?.let { FileLogger.init(it.applicationContext) }
    }

    /** Reports the ANR logs left unreported by earlier runs, once the start has settled. */
    fun start() {
        activity?.let { ANRLogHelper.instance().init(it.applicationContext).reportLogsOnStartupDelayed(5000) }
    }

    fun release() {
        activity = null
    }
}
