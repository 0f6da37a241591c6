/*
 * Wraps the upload endpoints: initialising an upload, sending one file part together with chunk
 * metadata, and cancelling by record id. Each method is a suspend call to BasicApiManager.api with
 * no state kept between calls, so any ordering between them is left to the caller. uploadFile is
 * the only method that builds a multipart body itself.
 */
package com.talbera.basic.datasource

import com.talbera.basic.api.BasicApiManager
import com.talbera.basic.bean.ApiBaseResult
import com.talbera.basic.bean.SpeedUploadBean
import com.talbera.libutil.commonutil.Clog
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.RequestBody.Companion.asRequestBody

class UploadDataSourceIml {
    suspend fun uploadInit(
        instanceId: Long,
        fileName: String,
        fingerPrint: String,
        automaticInstall: Int,
        fileSize: String,
    ): ApiBaseResult<SpeedUploadBean>? {
        // Arguments are forwarded unchanged; fileSize is passed as a String here, unlike the Long
        // values in uploadFile.
        return BasicApiManager.api.uploadInit(instanceId, fileName, fingerPrint, automaticInstall, fileSize)
    }

    suspend fun uploadFile(
        url: String,
        fileRecordId: Long,
        file: File,
        chunkSize: Long,
        currentChunkNumber: Long,
        totalChunks: Long,
        fingerPrint: String,
    ): ApiBaseResult<Any>? {
        // Every argument is logged under the tag "uploadLogic" before the request is built,
        // including the file path and fingerPrint.
        Clog.d("uploadLogic", "uploadFile：url：$url")
        Clog.d("uploadLogic", "uploadFile：fileRecordId$fileRecordId")
        Clog.d("uploadLogic", "uploadFile：file$file")
        Clog.d("uploadLogic", "uploadFile：chunkSize$chunkSize")
        Clog.d("uploadLogic", "uploadFile：currentChunkNumber$currentChunkNumber")
        Clog.d("uploadLogic", "uploadFile：totalChunks$totalChunks")
        Clog.d("uploadLogic", "uploadFile：fingerPrint$fingerPrint")
        // Numeric values are sent as decimal text parts; for example, a chunkSize of 5242880 goes
        // out as the text "5242880".
        val fileRecordIdBody: RequestBody = fileRecordId.toString().toRequestBody("text/plain".toMediaTypeOrNull())
        val chunkSizeBody: RequestBody = chunkSize.toString().toRequestBody("text/plain".toMediaTypeOrNull())
        val currentChunkNumberBody: RequestBody = currentChunkNumber.toString().toRequestBody("text/plain".toMediaTypeOrNull())
        val totalChunksBody: RequestBody = totalChunks.toString().toRequestBody("text/plain".toMediaTypeOrNull())
        val fingerPrintBody: RequestBody = fingerPrint.toRequestBody("text/plain".toMediaTypeOrNull())

        // The whole File is streamed as the part named "file"; nothing here cuts it by chunkSize
        // or currentChunkNumber, so those values are only metadata and the caller must pass the
        // chunk's own file.
        val fileBody: MultipartBody.Part = MultipartBody.Part.createFormData(
            "file", file.name,
            file.asRequestBody("multipart/form-data".toMediaTypeOrNull())
        )

        // The url is passed per call, so each chunk can target a different endpoint; the parts are
        // passed in a fixed order that must match the API method's parameters.
        return BasicApiManager.api.uploadFile(url, fileBody, fileRecordIdBody, chunkSizeBody, currentChunkNumberBody, totalChunksBody, fingerPrintBody)
    }

    suspend fun cancelFile(fileRecordId: Long): ApiBaseResult<Any>? {
        return BasicApiManager.api.uploadCancel(fileRecordId)
    }
}
