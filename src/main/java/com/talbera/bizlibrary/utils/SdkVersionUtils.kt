package com.talbera.bizlibrary.utils

import android.os.Build

object SdkVersionUtils {
    /** Android 13 (API 33) or later. */
    fun isTIRAMISU(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
}
