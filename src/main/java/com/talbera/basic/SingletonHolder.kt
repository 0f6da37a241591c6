package com.talbera.basic

import android.app.Application

/**
 * Process-wide values set at start: the application, and whether the user agreed to the privacy
 * policy (read from MMKV "agree_private_agreement" at start-up).
 */
object SingletonHolder {
    @JvmStatic
    lateinit var APPLICATION: Application

    @JvmStatic
    var AGREE_PRIVACY = false
}
