/*
 * Gives multipart POST requests 30-second connect, read and write timeouts, while every other
 * request proceeds with the chain's existing timeouts. The content type and multipart flag are
 * logged for each request before the choice is made.
 */
package com.talbera.basic.data.http.interceptor

import com.talbera.libutil.commonutil.Clog
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.Response

class DynamicTimeoutInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        Clog.d("UploadTimeout","DynamicTimeoutInterceptor")
        // 检测是否为上传请求（POST + multipart）
        val isUploadRequest = request.method.startsWith("POST", ignoreCase = true) &&
                request.body?.contentType()?.toString()?.contains("multipart/form-data") == true
        val contentType = request.body?.contentType()?.toString()
        val isMultipart = contentType?.contains("multipart/form-data") == true
        Clog.d("UploadTimeout","DynamicTimeoutInterceptor contentType：$contentType")
        Clog.d("UploadTimeout","DynamicTimeoutInterceptor isMultipart：$isMultipart")
        // The method test is a case-insensitive prefix match. The with*Timeout calls return a
        // chain that carries the new values, and that chain is used only for this request's
        // proceed.
        if (isUploadRequest) {
            Clog.d("UploadTimeout","检测到上传请求(POST + multipart)，应用上传超时设置")
            return chain
                .withReadTimeout(30000, TimeUnit.MILLISECONDS)
                .withWriteTimeout(30000, TimeUnit.MILLISECONDS)
                .withConnectTimeout(30000, TimeUnit.MILLISECONDS)
                .proceed(request)
        }

        return chain.proceed(request)
    }
}
