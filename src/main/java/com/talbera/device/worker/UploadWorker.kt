package com.talbera.device.worker

import android.content.Context
import androidx.work.Configuration
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.talbera.basic.bean.ApiBaseResult
import com.talbera.basic.data.DataManager
import com.talbera.basic.data.db.room.entity.UploadingEntity
import com.talbera.basic.datasource.UploadDataSourceIml
import com.talbera.libutil.commonutil.Clog
import com.talbera.libutil.commonutil.FileUtils
import com.talbera.libutil.commonutil.MMKVUtil
import java.io.File
import java.io.RandomAccessFile
import kotlinx.coroutines.runBlocking

/**
 * Sends the user's waiting upload tasks one after another: SPEED_UPLOAD starts each (once), then its
 * chunks go to the chunk URL, each retried [RETRIES] times (state 4) before the task fails (2).
 * Before each chunk the task is read again, so a pause (8) or a delete in the uploading list stops
 * it; a resumed task goes on from the chunks the server has. A finished task leaves the table.
 */
class UploadWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    private val dataSource = UploadDataSourceIml()

    override fun doWork(): Result = runBlocking {
        val userId = MMKVUtil.decodeLong("userId", 0L)
        while (true) {
            val task = DataManager.getUploadingList(applicationContext, userId).firstOrNull { it.upLoadState in ACTIVE }
                ?: break
            upload(task)
        }
        Result.success()
    }

    private suspend fun upload(start: UploadingEntity) {
        var task = save(start.uploadId) { if (it.upLoadState in ACTIVE) it.upLoadState = 9 }?.takeIf { it.upLoadState == 9 } ?: return
        val file = task.upFile
        val fingerPrint = FileUtils.getFileMD5(file) ?: return fail(task.uploadId, "no such file")
        if (task.fileRecordId == 0L) {
            val init = runCatching {
                dataSource.uploadInit(task.instanceId, task.fileName, fingerPrint, task.autoInstall, file.length().toString())
            }.getOrNull()
            if (init?.isSuccess != true) return fail(task.uploadId, init?.msg)
            task = save(task.uploadId) {
                it.fileRecordId = init.data.fileRecordId
                it.chunkUrl = init.data.uploadUrl
                it.chunkSize = init.data.chunkSize
            } ?: return
        }
        val totalChunks = maxOf(1L, (file.length() + task.chunkSize - 1) / task.chunkSize)
        var chunk = task.finishSize / task.chunkSize
        while (chunk < totalChunks) {
            if (DataManager.getUploadingTask(applicationContext, task.uploadId)?.upLoadState !in ACTIVE) return
            val part = File(applicationContext.cacheDir, "upload_${task.uploadId}_$chunk")
            RandomAccessFile(file, "r").use { input ->
                input.seek(chunk * task.chunkSize)
                val bytes = ByteArray(minOf(task.chunkSize, file.length() - chunk * task.chunkSize).toInt())
                input.readFully(bytes)
                part.writeBytes(bytes)
            }
            var sent: ApiBaseResult<Any>? = null
            for (attempt in 0..RETRIES) {
                if (attempt > 0) save(task.uploadId) { if (it.upLoadState == 9) it.upLoadState = 4 } ?: break
                sent = runCatching {
                    dataSource.uploadFile(task.chunkUrl, task.fileRecordId, part, task.chunkSize, chunk + 1, totalChunks, fingerPrint)
                }.getOrNull()
                if (sent?.isSuccess == true) break
            }
            part.delete()
            if (sent?.isSuccess != true) return fail(task.uploadId, sent?.msg)
            chunk++
            val size = minOf(file.length(), chunk * task.chunkSize)
            task = save(task.uploadId) {
                it.finishSize = size
                if (it.upLoadState == 4) it.upLoadState = 9
            } ?: return
        }
        Clog.d("uploadLogic", "uploaded ${task.fileName} to ${task.instanceId}")
        DataManager.deleteUploadingTask(applicationContext, task.uploadId)
    }

    /** Changes the task as stored now; null when it was deleted meanwhile. */
    private fun save(uploadId: Long, change: (UploadingEntity) -> Unit) = DataManager.changeUploadingTask(applicationContext, uploadId, change)

    private fun fail(uploadId: Long, msg: String?) {
        save(uploadId) {
            it.upLoadState = 2
            it.errorResponse = msg
        }
    }

    companion object {
        private val ACTIVE = setOf(7, 9, 4)
        private const val RETRIES = 2

        /**
         * Queues a run after any running one, which picks up every waiting task. WorkManager starts
         * here when no library manifest's initializer has started it; it runs work in the app's main
         * process (named after the package).
         */
        fun start(context: Context) {
            if (!WorkManager.isInitialized()) WorkManager.initialize(context.applicationContext,
                Configuration.Builder().setDefaultProcessName(context.packageName).build())
            WorkManager.getInstance(context).enqueueUniqueWork("upload", ExistingWorkPolicy.APPEND_OR_REPLACE,
                OneTimeWorkRequest.from(UploadWorker::class.java))
        }
    }
}
