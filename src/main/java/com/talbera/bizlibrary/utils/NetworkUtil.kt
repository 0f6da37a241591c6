/*
 * Reports whether the active network is connected. It returns false when the connectivity service
 * or the active network is missing.
 */
package com.talbera.bizlibrary.utils

import android.content.Context
import android.net.ConnectivityManager

object NetworkUtil {
    /** Whether the active network is connected. */
    @Suppress("DEPRECATION")
    fun isConnected(context: Context): Boolean =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)
            ?.activeNetworkInfo?.isConnected == true
}
