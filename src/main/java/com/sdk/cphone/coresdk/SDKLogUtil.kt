package com.sdk.cphone.coresdk

import android.content.Context
import java.io.File

object SDKLogUtil {
    /** The folder the SDK's log files go to, sent along with a playback error report. */
    fun getPath(context: Context): String = File(context.filesDir, "cphone_sdk_log").apply { mkdirs() }.absolutePath
}
