package com.talbera.basic.helper

import android.content.Context
import com.talbera.basic.AppBuildConfig
import com.talbera.libutil.commonutil.MMKVUtil

/**
 * Tells a first install, an update and a plain start apart by the version code saved at the last
 * start ("apk_version_code").
 */
object ApkUtils {
    /** "0" first install, "1" updated since the last start, "2" same version. */
    fun checkStartType(context: Context): String {
        val saved = MMKVUtil.decodeInt("apk_version_code", 0)
        return when {
            saved == 0 -> "0"
            saved < AppBuildConfig.VERSION_CODE -> "1"
            else -> "2"
        }
    }

    fun saveApkCondition(context: Context) {
        MMKVUtil.encode("apk_version_code", AppBuildConfig.VERSION_CODE)
    }
}
