/*
 * Classifies a file as PNG, JPEG or UNKNOWN by comparing its first 8 bytes with byte signatures.
 * PNG requires the full 8-byte match, and JPEG compares only the first two bytes. A missing file,
 * or one shorter than 8 bytes, yields UNKNOWN.
 */
package com.sdk.cphone.media.utils

import java.io.File
import java.io.RandomAccessFile
import java.util.Arrays

object MimeTypeHelper {
    private fun readBytesFromFile(
        file: File, offset: Long, len: Int
    ): ByteArray? {
        // 从 file 中偏移 offset 个字节，读取 len 个字节。
        var readLen = len
        val fileLen = file.length() // 获取文件长度
        // Returns null for a negative offset, or when the offset is at or past the end, which
        // includes any empty file.
        if (offset < 0 || offset >= fileLen) {
            return null // 返回null表示没有读取到任何数据
        }
        if (readLen > fileLen - offset) {
            // Example: a 5-byte file with offset 0 and len 8 gives readLen 5, and the caller's
            // size check then rejects it.
            readLen = (fileLen - offset).toInt() // 如果要读取的长度超过文件长度减去偏移量，调整读取长度
        }

        val inputStream = RandomAccessFile(file, "r") // 使用RandomAccessFile来访问文件
        inputStream.seek(offset) // 移动到指定偏移位置

        val data = ByteArray(readLen) // 创建一个字节数组来存放读取的数据
        inputStream.read(data) // 从输入流中读取数据到字节数组中
        inputStream.close() // 关闭输入流
        return data // 返回读取到的字节数组
    }


    enum class MimeType {
        UNKNOWN, PNG, JPEG
    }

    fun getFileMimeType(path: String): MimeType {
        val filePath = File(path)

        if (!filePath.exists()) {
            return MimeType.UNKNOWN
        }

        // 读取文件的前8个字节
        val header = readBytesFromFile(filePath, 0, 8)
        // Requiring exactly 8 bytes also guarantees that header[0] and header[1] exist for the
        // JPEG check.
        if (header == null || header.size != 8) {
            return MimeType.UNKNOWN
        }

        val pngSignature = byteArrayOf()
        if (Arrays.equals(
                pngSignature, header
            )
        ) {
            return MimeType.PNG
        }

        val jpegSignature = byteArrayOf()
        if (Arrays.equals(
                jpegSignature, byteArrayOf(header[0], header[1])
            )
        ) {
            return MimeType.JPEG
        }

        return MimeType.UNKNOWN
    }
}
