/*
 * Downloads an image over HTTP on the IO dispatcher and decodes it into a Bitmap. It returns null
 * for a non-200 status, an empty body, a failed decode or any other exception. Cancellation is
 * checked after each blocking step. On cancellation the connection is disconnected and the
 * CancellationException is rethrown instead of being turned into null, which is why its catch
 * comes before the generic one.
 */
package com.talbera.device.helper

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.talbera.libutil.commonutil.Clog
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

object PreviewImageUtil {

    suspend fun loadBitmap(url: String): Bitmap? = withContext(Dispatchers.IO) {
        // Declared outside the try so the completion handler and both catch blocks can disconnect
        // it; it stays null until openConnection succeeds.
        var connection: HttpURLConnection? = null
        try {
            // Abort the blocking request when the coroutine gets cancelled
            coroutineContext[Job]?.invokeOnCompletion { cause ->
                if (cause is CancellationException) {
                    connection?.disconnect()
                }
            }
            ensureActive()

            val conn = (URL(url).openConnection() as HttpURLConnection).also {
                it.doInput = true
                // Both timeouts are 5000 ms, so a stalled connect or read fails after five seconds
                // and is caught below, returning null.
                it.connectTimeout = 5000
                it.readTimeout = 5000
                it.useCaches = false
                // Stored before connect() so that a cancellation during the blocking connect can
                // disconnect it.
                connection = it
                it.connect()
            }
            ensureActive()

            val responseCode = conn.responseCode
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Clog.d("screenshotLogic", "loadBitmap HTTP $responseCode: $url")
                // The error body is read and discarded so that its stream gets closed.
                conn.errorStream?.use { it.readBytes() }
                return@withContext null
            }
            val bytes = conn.inputStream.use { input -> input.readBytes() }
            ensureActive()
            if (bytes.isEmpty()) {
                Clog.d("screenshotLogic", "loadBitmap empty response: $url")
                return@withContext null
            }
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size).also {
                if (it == null) {
                    Clog.d("screenshotLogic", "loadBitmap decode failed: $url")
                }
            }
            bitmap
        } catch (e: CancellationException) {
            connection?.disconnect()
            throw e
        } catch (e: Exception) {
            Clog.d("screenshotLogic", "loadBitmap failed: $url ${e.message}")
            connection?.disconnect()
            null
        }
    }
}
