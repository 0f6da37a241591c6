/*
 * Fetches a file through OkHttp's shared client off the main thread and returns its body still
 * open.
 */
package com.talbera.basic.datasource

import com.talbera.network.okhttp.OkClientProvider
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.ResponseBody

class AppDownloadDataSourceIml {
    /**
     * The body of the installation package at [url]; the caller reads and closes it.
     */
    suspend fun downloadApk(url: String): ResponseBody = withContext(Dispatchers.IO) {
        // execute() blocks the thread, which is why the call runs inside Dispatchers.IO.
        val response = OkClientProvider.getOrCreateClient().newCall(Request.Builder().url(url).build()).execute()
        if (!response.isSuccessful) {
            // Closed before throwing, because no body goes back to a caller who could free the
            // connection.
            response.close()
            throw IOException("download failed: HTTP ${response.code}")
        }
        response.body ?: throw IOException("download failed: no body")
    }
}
