package com.talbera.basic.utils

import android.app.Activity
import android.content.pm.PackageManager

object PayUtils {
    private val apps = mapOf("alipay_app" to "com.eg.android.AlipayGphone", "wx_app" to "com.tencent.mm")

    /** The pay app's package for Alipay and WeChat, "" when that app is not installed; other modes pay without an app. */
    fun getPayType(activity: Activity, payModeCode: String): String {
        val pkg = apps[payModeCode] ?: return payModeCode
        return try {
            activity.packageManager.getPackageInfo(pkg, 0)
            pkg
        } catch (e: PackageManager.NameNotFoundException) {
            ""
        }
    }
}
