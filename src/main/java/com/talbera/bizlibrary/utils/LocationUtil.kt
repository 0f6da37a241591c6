/*
 * Builds absolute paths for trajectory, three-line and network-delay log files and for crash and
 * ANR folders. Each getter resolves a relative path against getBaseFilePath, which prefers the
 * app's external files directory and makes sure it exists. Only that base directory is created;
 * the log subfolder and files are left to whoever writes them.
 */
package com.talbera.bizlibrary.utils

import android.content.Context

import com.talbera.libutil.commonutil.Clog

import java.io.File

object LocationUtil {

    private const val CRASH_PATH = "crash"
    private const val ANR_PATH = "anr"
    private const val TRAJECTORY_PATH = "log/trajectory.txt"
    private const val THREE_LINE_PATH = "log/three_line.txt"

    private const val NETWORK_DELAY_PATH = "log/net_delay_report.txt"

    fun getTrajectoryPath(context: Context): String {
        return File(getBaseFilePath(context), TRAJECTORY_PATH).absolutePath
    }

    fun getThreeLinePath(context: Context): String {
        return File(getBaseFilePath(context), THREE_LINE_PATH).absolutePath
    }

    fun getNetWorkPath(context: Context): String {
        return File(getBaseFilePath(context), NETWORK_DELAY_PATH).absolutePath
    }

    fun getCrashPath(context: Context): String {
        // The trailing separator lets callers append a file name directly, giving base/crash/ plus
        // the name.
        return File(getBaseFilePath(context), CRASH_PATH).absolutePath + File.separator
    }

    fun getAnrPath(context: Context): String {
        return File(getBaseFilePath(context), ANR_PATH).absolutePath  + File.separator
    }

    private fun getBaseFilePath(context: Context): String {
        Clog.d("LocationUtil","getFilePath")
        // getExternalFilesDir returns null when shared storage is unavailable, so the internal
        // filesDir is used instead.
        var filesDir = context.getExternalFilesDir(null)
        if (filesDir == null) {
            filesDir = context.filesDir
        }
        if (!filesDir.exists()) filesDir.mkdirs()
        return filesDir.absolutePath
    }
}
