package com.talbera.app.helper.splash

import android.app.Activity
import com.talbera.bizlibrary.utils.FileLogger

/**
 * Start-up work the splash screen runs once the user has agreed to the privacy policy.
 */
class SplashInitor(private var activity: Activity?) {
    fun init() {
        activity?.let { FileLogger.init(it.applicationContext) }
    }

    fun start() {
    }

    fun release() {
        activity = null
    }
}
