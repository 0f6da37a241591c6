package com.talbera.basic.utils

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.TimeZone

/** Device and network facts read from the system; PrivInfo caches them and gates them on consent. */
object PhoneMsgUtils {
    /** The default time-zone id, e.g. "Asia/Shanghai". */
    fun getTimeZone(): String = TimeZone.getDefault().id

    /** The first non-loopback IPv4 address of an interface that is up, or "". */
    fun getIPAddress(context: Context): String = try {
        NetworkInterface.getNetworkInterfaces()?.toList().orEmpty().filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }?.hostAddress ?: ""
    } catch (e: Exception) {
        ""
    }

    fun getPhoneAndroidId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    /** "" without READ_PHONE_STATE, or where the system refuses it (Android 10+ for ordinary apps). */
    @SuppressLint("MissingPermission", "HardwareIds")
    @Suppress("DEPRECATION")
    fun getPhoneImei(context: Context): String {
        if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) return ""
        return try {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) tm.imei else tm.deviceId) ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    /** The SIM's MCC+MNC, or "". */
    fun getPhoneSimOperator(context: Context?): String =
        (context?.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.simOperator ?: ""
}
