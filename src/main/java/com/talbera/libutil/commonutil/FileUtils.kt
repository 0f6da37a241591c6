package com.talbera.libutil.commonutil

import java.io.File
import java.math.BigInteger
import java.security.MessageDigest

/**
 * File helpers.
 */
object FileUtils {

    /**
     * The MD5 of the file's content as 32 lower-case hex digits, or null when it is not a file.
     */
    fun getFileMD5(file: File): String? {
        if (!file.isFile) {
            return null
        }
        val digest = MessageDigest.getInstance("MD5")
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            var read = input.read(buffer)
            while (read != -1) {
                digest.update(buffer, 0, read)
                read = input.read(buffer)
            }
        }
        return BigInteger(1, digest.digest()).toString(16).padStart(32, '0')
    }
}
