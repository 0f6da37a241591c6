/*
 * Supports uploading an APK into a preinstall group: it can fetch the group detail and an upload
 * URL, then post the file to a URL that the caller gives.
 */
package com.talbera.message.datasource

import com.talbera.basic.data.http.API_URLs
import com.talbera.basic.api.BasicApiManager
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The calls go through BasicApiManager, not MsgApiManager.
 */
class OptUploadManageDataSource {
    suspend fun getPreInstallGroupDetail3(preinstallGroupId: String) = BasicApiManager.api.getPreInstallGroupDetail(API_URLs.GET_PRE_INSTALL_GROUP_DETAIL, preinstallGroupId)
    suspend fun getPreInstallUploadUrl2() = BasicApiManager.api.getPreInstallUploadUrl(API_URLs.GET_PRE_INSTALL_UPLOAD_URL)
    /**
     * The group id goes as a text/plain part and the file as a part named file, with its own name
     * and the APK media type. The url is not an API_URLs constant, so the caller must supply it.
     */
    suspend fun uploadPreInstallApp(url: String, preinstallGroupId: String, file: File) = BasicApiManager.api.uploadPreInstallApp(url,
        preinstallGroupId.toRequestBody("text/plain".toMediaTypeOrNull()),
        MultipartBody.Part.createFormData("file", file.name, file.asRequestBody("application/vnd.android.package-archive".toMediaTypeOrNull())))
}
