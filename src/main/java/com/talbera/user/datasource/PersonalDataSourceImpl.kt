/*
 * Reads the user's profile and sends profile updates through UserApiManager.api, where one update
 * carries either a new avatar file or a new nickname, not both.
 */
package com.talbera.user.datasource

import com.talbera.basic.bean.ApiBaseResult
import com.talbera.user.api.UserApiManager
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class PersonalDataSourceImpl {

    /**
     * 个人信息统计
     */
    suspend fun getPersonalInfo() =
        UserApiManager.api.getUserProfile()

    /**
     * 修改个人信息
     */
    suspend fun updatePersonalInfo(file: File?, nickName: String): ApiBaseResult<Any> {
        // With no file, only the nickname is sent as a plain-text part. With a file, nickName is
        // ignored and only the image part goes.
        if (file == null) {
            return UserApiManager.api.updateUserInfo(
                null,
                nickName.toRequestBody("text/plain".toMediaTypeOrNull())
            )
        } else {
            val requestBody = file.asRequestBody("multipart/form-data".toMediaType())
            // The form part is named "file" and keeps the local file's name.
            val userIcon = MultipartBody.Part.createFormData(
                "file",
                file.name,
                requestBody
            )
            return UserApiManager.api.updateUserInfo(userIcon, null)
        }
    }
}
