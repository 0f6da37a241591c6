/*
 * Opens one output file for raw bytes, trying the public Downloads directory first when external
 * storage is mounted and falling back to the app's private files directory through the optional
 * Context. createFile must succeed before writeData has any effect, because writes go to the
 * stream it opens. close flushes and releases that stream under a lock, and it also runs when the
 * optional lifecycle owner reaches onStop.
 */
package com.sdk.cphone.media.utils

import android.content.Context
import android.os.Environment
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.concurrent.locks.ReentrantLock

class BinaryFileWriter(
    private val context: Context? = null,
    lifecycleOwner: LifecycleOwner? = null
) {
    /**
     * Each successful createFile replaces this stream; while it is null, writeData writes nothing.
     */
    var outputStream: OutputStream? = null
    private var filePath: String? = null
    /**
     * Serializes close, which can be reached both from the lifecycle callback and from direct
     * calls.
     */
    private var lock: ReentrantLock

    init {
        // 监听生命周期，onStop 时自动关闭输出流
        lifecycleOwner?.lifecycle?.addObserver(object : DefaultLifecycleObserver {
            override fun onStop(owner: LifecycleOwner) {
                Log.i("ContentValues", "关闭 BinaryFileWriter")
                close()
            }
        })
        lock = ReentrantLock() // 初始化互斥锁
    }

    fun close() {
        try {
            lock.lock() // 获取锁
            Log.i(TAG, "$filePath")
            // 处理输出流
            outputStream?.let {
                it.flush()
                it.close()
            }
            // This line runs only if flush and close did not throw, and it makes a repeated close
            // a no-op.
            outputStream = null
        } catch (e: IOException) {
            Log.e(TAG, "Error closing file output stream", e)
        } finally {
            lock.unlock() // 释放锁
        }
    }


    /**
     * Returns true only when a new file was created and its stream opened. When existsDelete is
     * false, an existing file makes createNewFile return false, so that location is skipped. If
     * external storage fails and context is null, the result is false.
     */
    fun createFile(fileName: String, existsDelete: Boolean = false): Boolean {
        var created = false

        // 尝试在外部存储上创建或获取文件
        if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
            val directory =
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val file = File(directory, fileName)
            // Set before the attempt, so it holds the external path even when creation fails,
            // unless the internal branch later overwrites it.
            filePath = file.absolutePath
            Log.i(TAG, "文件保存路径: $filePath")
            try {

                if (existsDelete) {
                    file.delete()
                }
                // 尝试创建文件并打开输出流
                created = file.createNewFile()
                if (created) {
                    outputStream = FileOutputStream(file)
                }
            } catch (e: IOException) {
                // 处理创建文件时的异常
                Log.e(TAG, "Failed to create file on external storage", e)
            }
        }

        // 如果外部存储失败，尝试在内部存储上创建文件
        if (!created) {
            context?.let {
                val filesDir = it.filesDir
                val file = File(filesDir, fileName)
                try {
                    if (existsDelete) {
                        file.delete()
                    }
                    // 尝试创建文件并打开输出流
                    created = file.createNewFile()
                    if (created) {
                        // openFileOutput resolves fileName inside filesDir, which is the same file
                        // just created above.
                        outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE)
                    }
                    // Recorded even when creation returned false, so close logs the last attempted
                    // path.
                    filePath = file.absolutePath
                    Log.i(TAG, "文件保存路径: $filePath")
                } catch (e: IOException) {
                    // 处理创建文件时的异常
                    Log.e(TAG, "Failed to create file in internal storage", e)
                }
            }
        }
        return created
    }

    fun writeData(data: ByteArray?) {
        // Writes go directly to the stream with no buffering or locking.
        outputStream?.write(data)
    }

    companion object {
        private const val TAG = "BinaryFileWriter"
    }
}
