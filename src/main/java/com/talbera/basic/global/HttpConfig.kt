package com.talbera.basic.global

import android.os.Build
import com.talbera.basic.AppBuildConfig
import com.talbera.basic.PrivInfo
import com.talbera.basic.SingletonHolder

/** The device values sent with every request. */
object HttpConfig {
    const val CLIENT_TYPE = "android"
    const val CLIENT_ID = AppBuildConfig.APPLICATION_ID
    val SYS_VERSION: String get() = Build.VERSION.RELEASE
    val BRAND_VERSION: String get() = PrivInfo.getBrandRomVersion()
    /** Empty until privacy consent. */
    val IMEI: String get() = PrivInfo.getPhoneImei(SingletonHolder.APPLICATION)
    /** GlobalApiParamInterceptor puts a fresh "ts" on each request anyway. */
    val TIMERS: String get() = System.currentTimeMillis().toString()
    val MOBILE_BRAND: String get() = Build.BRAND
    val MOBILE_MODEL: String get() = Build.MODEL
}
