package com.talbera.basic.bean

object AppVersionFormatter {
    /**
     * Version codes pack major, minor and patch in thousands: 1041002 is "1.41.2".
     */
    fun versionInt2String(versionCode: Int): String {
        return "${versionCode / 1000000}.${versionCode / 1000 % 1000}.${versionCode % 1000}"
    }
}
