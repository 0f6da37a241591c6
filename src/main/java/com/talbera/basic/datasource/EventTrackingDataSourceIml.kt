/*
 * Sends event-tracking data to the server through BasicApiManager. One overload builds a multipart
 * request with a file, the other passes the four string fields directly.
 */
package com.talbera.basic.datasource

import com.talbera.basic.api.BasicApiManager
import com.talbera.basic.bean.ApiBaseResult
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.RequestBody.Companion.asRequestBody

class EventTrackingDataSourceIml {

    suspend fun eventTracking(
        appId: String,
        uploadType: String,
        event: String,
        msg: String,
        file: File
    ): ApiBaseResult<Any>? {
        // Each string field becomes its own text/plain part, so the values are sent as raw text
        // with no JSON quoting.
        val appIdBody = appId.toRequestBody("text/plain".toMediaTypeOrNull())
        val uploadTypeBody = uploadType.toRequestBody("text/plain".toMediaTypeOrNull())
        val eventBody = event.toRequestBody("text/plain".toMediaTypeOrNull())
        val msgBody = msg.toRequestBody("text/plain".toMediaTypeOrNull())
        // The file goes under the form name "upload_file_minidump" with its own file name;
        // asRequestBody reads the file only when the request is written, so the file must still
        // exist then.
        val fileBody: MultipartBody.Part = MultipartBody.Part.createFormData(
            "upload_file_minidump", file.name,
            file.asRequestBody("multipart/form-data".toMediaTypeOrNull())
        )
        return BasicApiManager.api.eventTracking(fileBody, appIdBody, uploadTypeBody, eventBody, msgBody)
    }

    suspend fun eventTracking(appId: String, uploadType: String, event: String, msg: String): ApiBaseResult<Any>? {
        return BasicApiManager.api.eventTracking(appId, uploadType, event, msg)
    }

}
