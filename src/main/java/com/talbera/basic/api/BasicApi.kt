package com.talbera.basic.api

import com.talbera.basic.bean.AdvertBean
import com.talbera.basic.bean.ApiBaseResult
import com.talbera.basic.bean.ApiResultList
import com.talbera.basic.bean.ConfigBean
import com.talbera.basic.bean.GroupBean
import com.talbera.basic.bean.InstanceBean
import com.talbera.basic.bean.LoginBean
import com.talbera.basic.bean.MessageInfoBean
import com.talbera.basic.bean.ReminderPopupBean
import com.talbera.basic.bean.SpeedUploadBean
import com.talbera.basic.bean.UnreadCountBean
import com.talbera.basic.bean.VersionBean
import com.talbera.message.bean.PreInstallGroupDetailBean
import com.talbera.other.viewmodel.PermissionInstanceInfoBean
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * Retrofit suspend endpoints shared by all modules: session refresh, messages, configuration,
 * adverts, version check, reminders, push binding and event tracking. Paths start with "/", so
 * they resolve from the host root.
 */
interface BasicApi {

    @FormUrlEncoded
    @POST("/saas-api/cloud-client/auth/refresh-token")
    suspend fun refreshToken(@Field("refreshToken") refreshToken: String): ApiBaseResult<LoginBean>

    @FormUrlEncoded
    @POST("/saas-api/cloud-client/user/page-msg")
    suspend fun getMessageList(@Field("pageNo") pageNo: Int, @Field("size") size: Int): ApiBaseResult<ApiResultList<List<MessageInfoBean>>>

    @POST("/saas-api/cloud-client/user/unread-count")
    suspend fun getUnreadMessageCount(): ApiBaseResult<UnreadCountBean>

    /** ids is one comma-separated string, e.g. "3,5,8". */
    @FormUrlEncoded
    @POST("/saas-api/cloud-client/user/read-user-msg")
    suspend fun readMessages(@Field("msgIds") ids: String): ApiBaseResult<Any>

    @Multipart
    @Headers("domain:report_host")
    @POST("/cpBurialPoint/burial/point/report")
    suspend fun eventTracking(@Part file: MultipartBody.Part,
                              @Part("appId") appId: RequestBody,
                              @Part("uploadType") uploadType: RequestBody,
                              @Part("event") event: RequestBody,
                              @Part("msg") msg: RequestBody
    ): ApiBaseResult<Any>

    @FormUrlEncoded
    @Headers("domain:report_host")
    @POST("/cpBurialPoint/burial/point/report")
    suspend fun eventTracking(@Field("appId") appId: String,
                              @Field("uploadType") uploadType: String,
                              @Field("event") event: String,
                              @Field("msg") msg: String
    ): ApiBaseResult<Any>

    /** keys is comma-separated; the answer maps each known key to its value. */
    @FormUrlEncoded
    @POST("/saas-api/cloud-client/config/system-conf")
    suspend fun getSystemConfig(@Field("keys") keys: String): ApiBaseResult<Map<String, String>>

    /** types is comma-separated; the answer maps each dictionary type to its entries. */
    @FormUrlEncoded
    @POST("/saas-api/cloud-client/config/system-dict")
    suspend fun getDictConfig(@Field("dictTypes") types: String): ApiBaseResult<Map<String, List<ConfigBean>>>

    @POST("/saas-api/cloud-client/config/tenant-biz-config")
    suspend fun getInitConfig(): ApiBaseResult<Map<String, String>>

    /**
     * The advert path is API_URLs.GET_CONFIG_ADVERTS, which is blank: callers pass it as [url], as
     * Retrofit takes no blank path in @POST.
     */
    @FormUrlEncoded
    @POST
    suspend fun getAdverts(@Url url: String, @Field("advertType") advertType: String): ApiBaseResult<MutableList<AdvertBean>>

    @POST("/saas-api/cloud-client/market/client/check-version")
    suspend fun checkVersion(): ApiBaseResult<VersionBean>

    /** remindTypes is comma-separated, e.g. "CHECK_PROXY_IP_EXPIRED,USER_MSG". */
    @FormUrlEncoded
    @POST("/saas-api/cloud-client/user/reminder")
    suspend fun getReminders(@Field("remindTypes") remindTypes: String): ApiBaseResult<List<ReminderPopupBean>>

    @FormUrlEncoded
    @POST("/saas-api/cloud-client/user/bind-push-token")
    suspend fun bindPushToken(@Field("pushToken") pushToken: String): ApiBaseResult<Any?>

    /**
     * The pre-install group with its apps, and where apps are uploaded to: their paths
     * (API_URLs.GET_PRE_INSTALL_GROUP_DETAIL, GET_PRE_INSTALL_UPLOAD_URL) are blank, so callers pass them as [url].
     */
    @GET
    suspend fun getPreInstallGroupDetail(@Url url: String, @Query("preinstallGroupId") preinstallGroupId: String): ApiBaseResult<PreInstallGroupDetailBean>

    @GET
    suspend fun getPreInstallUploadUrl(@Url url: String): ApiBaseResult<String>

    /** Uploads an app to the URL getPreInstallUploadUrl gave, into the group. */
    @Multipart
    @POST
    suspend fun uploadPreInstallApp(@Url url: String, @Part("preinstallGroupId") preinstallGroupId: RequestBody,
                                    @Part file: MultipartBody.Part): ApiBaseResult<Any>

    @FormUrlEncoded
    @POST("/saas-api/cloud-client/user/group-list")
    suspend fun getGroupList(@Field("keyword") keyword: String): ApiBaseResult<MutableList<GroupBean>>

    @FormUrlEncoded
    @POST("/saas-api/cloud-client/instance/subscribe-page")
    suspend fun getInstancePage(@Field("groupId") groupId: Long, @Field("keyword") keyword: String, @Field("pageNo") pageNo: Int,
                                @Field("pageSize") pageSize: Int): ApiBaseResult<ApiResultList<List<PermissionInstanceInfoBean>>>

    /** Starts an upload to a phone (fileSize is text); the answer names the record and where its chunks go. */
    @FormUrlEncoded
    @Headers("domain:core_host")
    @POST("/saas-api/cloud-client/instance/file-upload-init")
    suspend fun uploadInit(@Field("instanceId") instanceId: Long, @Field("fileName") fileName: String,
                           @Field("fingerPrint") fingerPrint: String, @Field("automaticInstall") automaticInstall: Int,
                           @Field("fileSize") fileSize: String): ApiBaseResult<SpeedUploadBean>?

    /** Sends one chunk to the URL uploadInit gave. */
    @Multipart
    @POST
    suspend fun uploadFile(@Url url: String, @Part file: MultipartBody.Part, @Part("fileRecordId") fileRecordId: RequestBody,
                           @Part("chunkSize") chunkSize: RequestBody, @Part("currentChunkNumber") currentChunkNumber: RequestBody,
                           @Part("totalChunks") totalChunks: RequestBody, @Part("fingerPrint") fingerPrint: RequestBody): ApiBaseResult<Any>?

    @FormUrlEncoded
    @Headers("domain:core_host")
    @POST("/saas-api/cloud-client/instance/file-upload-cancel")
    suspend fun uploadCancel(@Field("fileRecordId") fileRecordId: Long): ApiBaseResult<Any>?

    /** Clears every upload record of the type; its path is in no constant (blank), so callers pass it as [url]. */
    @FormUrlEncoded
    @POST
    suspend fun preInstallRemoveAllHistory(@Url url: String, @Field("fileUploadType") fileUploadType: String): ApiBaseResult<Any>?
    @FormUrlEncoded
    @POST("/saas-api/cloud-client/instance/subscribe-page")
    suspend fun getInstanceList(@Field("groupId") groupId: Long, @Field("keyword") keyword: String, @Field("pageNo") pageNo: Int,
                                @Field("pageSize") pageSize: Int): ApiBaseResult<ApiResultList<MutableList<InstanceBean>>>
}
