package com.talbera.libutil.commonutil

import java.util.Locale

/**
 * File sizes for display and limits.
 */
object FileSizeUtil {
    private val UNITS = arrayOf("B", "KB", "MB", "GB", "TB")

    /**
     * A byte count in the largest unit that keeps it at 1 or more, e.g. 1536 gives "1.50KB" and
     * 100 gives "100B".
     */
    fun getFormatSize(size: Long): String {
        var value = size.toDouble()
        var unit = 0
        while (value >= 1024 && unit < UNITS.lastIndex) {
            value /= 1024
            unit++
        }
        return if (unit == 0) "${size}B" else String.format(Locale.US, "%.2f%s", value, UNITS[unit])
    }

    /**
     * True when size (bytes) is over maxSizeMb megabytes.
     */
    fun isLargeFile(size: Long, maxSizeMb: Long): Boolean {
        return size > maxSizeMb * 1024 * 1024
    }
}
