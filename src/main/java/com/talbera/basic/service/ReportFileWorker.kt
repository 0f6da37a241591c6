package com.talbera.basic.service

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.gson.JsonObject
import com.talbera.basic.AppBuildConfig
import com.talbera.basic.datasource.EventTrackingDataSourceIml
import java.io.File
import kotlinx.coroutines.runBlocking

/**
 * Uploads a play error's report (the SDK's log at file_path, with instance_id and error_code) to the
 * event-tracking endpoint; tried again later while the server doesn't take it.
 */
class ReportFileWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val file = File(inputData.getString("file_path").orEmpty())
        val msg = JsonObject().apply {
            addProperty("instanceId", inputData.getLong("instance_id", 0L))
            addProperty("errorCode", inputData.getInt("error_code", 0))
        }.toString()
        val dataSource = EventTrackingDataSourceIml()
        val result = runCatching {
            runBlocking {
                if (file.isFile) dataSource.eventTracking(AppBuildConfig.APPLICATION_ID, "file", "play_error", msg, file)
                else dataSource.eventTracking(AppBuildConfig.APPLICATION_ID, "event", "play_error", msg)
            }
        }.getOrNull()
        return if (result?.isSuccess == true) Result.success() else Result.retry()
    }
}
