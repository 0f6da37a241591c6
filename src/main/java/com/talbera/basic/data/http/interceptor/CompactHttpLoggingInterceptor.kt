/*
 * Logs each OkHttp call as a few debug lines that share a random eight-digit id: method and URL,
 * request headers, request body, then the response message and body. Request bodies are shown by
 * kind: multipart and octet-stream as a size summary, FormBody as name=value pairs, and anything
 * else written into a buffer and decoded as text. Response bodies are read through peekBody, so
 * the response handed back up the chain can still be consumed. Paths ending in .apk skip both body
 * reads.
 */
package com.talbera.basic.data.http.interceptor

import com.talbera.libutil.commonutil.Clog
import okhttp3.FormBody
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.Buffer
import java.net.URLDecoder
import java.util.concurrent.ThreadLocalRandom
import kotlin.text.Charsets

class CompactHttpLoggingInterceptor : Interceptor {

    /**
     * Joins all headers as name=value pairs separated by "; ", so two headers give "A=1; B=2"; an
     * empty header set yields "".
     */
    private fun formatHeaders(headers: Headers): String {
        if (headers.size == 0) return ""
        val sb = StringBuilder()
        for (i in 0 until headers.size) {
            if (i > 0) sb.append("; ")
            sb.append(headers.name(i))
                .append("=")
                .append(headers.value(i))
        }
        return sb.toString()
    }

    private fun readRequestBody(request: Request): String {
        val requestBody: RequestBody = request.body ?: return ""
        val contentType = requestBody.contentType()?.toString() ?: ""
        // Uploads of these kinds are not buffered; only the type and contentLength() are shown,
        // and contentLength() can be -1 when the size is unknown.
        if (contentType.contains("multipart") || contentType.contains("octet-stream")) {
            return "<$contentType, ${requestBody.contentLength()} bytes>"
        }
        // FormBody entries are read by index, so the body is never serialized for this case.
        if (requestBody is FormBody) {
            val sb = StringBuilder()
            for (i in 0 until requestBody.size) {
                if (i > 0) sb.append('&')
                sb.append(requestBody.name(i)).append('=').append(requestBody.value(i))
            }
            return sb.toString()
        }
        return try {
            val buffer = Buffer()
            // writeTo copies the whole body into memory so it can be read as text.
            requestBody.writeTo(buffer)
            // Uses the charset from the content type, or UTF-8 if it names none.
            val charset = requestBody.contentType()?.charset(Charsets.UTF_8) ?: Charsets.UTF_8
            var text = buffer.readString(charset)
            if (contentType.contains("x-www-form-urlencoded")) {
                // For form-encoded text, percent escapes are decoded, so "a%20b" is logged as "a
                // b".
                text = URLDecoder.decode(text, charset.name())
            }
            text
        } catch (e: Exception) {
            "<unreadable: ${e.message}>"
        }
    }

    private fun readResponseBody(response: Response): String {
        val body = response.body ?: return ""
        val contentType = body.contentType()?.toString() ?: ""
        if (contentType.contains("octet-stream") || contentType.contains("android.package-archive")) {
            return "<$contentType, ${body.contentLength()} bytes>"
        }
        return try {
            // 用 peekBody，这样不会关闭 response 也不会改掉原始 response body
            val peeked = response.peekBody(MAX_PEEK_BYTES)
            // peekBody reads at most MAX_PEEK_BYTES, so larger bodies are logged only up to the
            // first 1 MB.
            peeked.string()
        } catch (e: Exception) {
            "<unreadable: ${e.message}>"
        }
    }

    /** 判断是否是 APK 下载请求 */
    private fun shouldSkipBody(request: Request): Boolean {
        // Only the encoded path is checked, so "/f/app.apk?v=2" still matches.
        val url = request.url.encodedPath
        return url.endsWith(".apk", ignoreCase = true)
    }


    override fun intercept(chain: Interceptor.Chain): Response {
        // nextInt(100_000_000) gives 0 to 99,999,999, padded to eight digits: 4271 becomes
        // "00004271". Ids can repeat and only group the lines of one call.
        val logId = String.format("%08d", ThreadLocalRandom.current().nextInt(100_000_000))
        val request = chain.request()
        val isApkDownload = shouldSkipBody(request)
        // COMPACT: 简洁一行请求信息

        Clog.d(TAG, "$logId --> ${request.method} ${request.url}")

        Clog.d(TAG, "$logId headers: ${formatHeaders(request.headers)}")
        // request body: 尝试读取并打印（注意：对流式/上传请求可能内存占用）
        val reqBodyStr = if (!isApkDownload) readRequestBody(request) else "<skipped>"
        Clog.d(TAG,"$logId body: $reqBodyStr")
        // If proceed throws, the exception passes straight out and no response lines are logged.
        val response = chain.proceed(request)

        // COMPACT 响应状态一行
        Clog.d(TAG,"$logId <-- ${response.message}")

        // 响应 body（peek）
        val respBodyStr = if (!isApkDownload) readResponseBody(response) else "<skipped>"
        Clog.d(TAG,"$logId response: $respBodyStr")

        return response
    }

    companion object {
        private const val TAG = "OkHttp_Logger"
        // 限制 peek 的最大字节数（避免超大内存占用）
        private const val MAX_PEEK_BYTES: Long = 1024 * 1024L // 1 MB
        private const val SKIPPED = "<skipped>"
    }
}
