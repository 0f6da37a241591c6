package com.talbera.basic.helper.report

import com.google.gson.JsonObject
import com.talbera.basic.AppBuildConfig
import com.talbera.basic.datasource.EventTrackingDataSourceIml
import com.talbera.libutil.commonutil.Clog
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Sends tracking events in the background; a failed report is only logged.
 */
object EventTrackingHelper {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val dataSource = EventTrackingDataSourceIml()

    @JvmStatic
    fun reportInfo(event: String, data: JsonObject?) {
        scope.launch {
            try {
                dataSource.eventTracking(AppBuildConfig.APPLICATION_ID, "event", event, (data ?: JsonObject()).toString())
            } catch (e: Exception) {
                Clog.e("EventTrackingHelper", "$event not reported: ${e.message}")
            }
        }
    }

    /**
     * Sends [file] with the event as the multipart part "upload_file_minidump"; [onReported] runs
     * once the server has taken it.
     */
    @JvmStatic
    fun reportFile(event: String, file: File, onReported: Runnable) {
        scope.launch {
            try {
                if (dataSource.eventTracking(AppBuildConfig.APPLICATION_ID, "file", event, file.name, file)?.isSuccess == true) {
                    onReported.run()
                }
            } catch (e: Exception) {
                Clog.e("EventTrackingHelper", "$event file ${file.name} not reported: ${e.message}")
            }
        }
    }
}
