package com.talbera.libutil.commonutil

import android.content.Context
import android.net.ConnectivityManager

/**
 * The state of the active network.
 */
object AbstractNetworkHelper {

    /**
     * True when there is an active network and it is connected.
     */
    fun isConnected(context: Context): Boolean {
        return activeNetworkInfo(context)?.isConnected == true
    }

    /**
     * True when the active network is connected and is Wi-Fi.
     */
    fun isWifi(context: Context): Boolean {
        val info = activeNetworkInfo(context)
        return info?.isConnected == true && info.type == ConnectivityManager.TYPE_WIFI
    }

    @Suppress("DEPRECATION")
    private fun activeNetworkInfo(context: Context) =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
}
