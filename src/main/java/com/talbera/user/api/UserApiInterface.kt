package com.talbera.user.api

import com.talbera.basic.bean.ApiBaseResult
import com.talbera.basic.bean.LoginBean
import com.talbera.basic.bean.UserInfoBean
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Url

/**
 * Retrofit suspend endpoints. The paths start with "/", so they resolve from the host root, not
 * from any base path.
 */
interface UserApiInterface {

    @POST("/saas-api/cloud-client/user/get-user-profile")
    suspend fun getUserProfile(): ApiBaseResult<UserInfoBean>

    /**
     * Both parts are nullable; Retrofit leaves a null part out of the request, so either one can
     * be sent alone.
     */
    @Multipart
    @POST("/saas-api/cloud-client/user/update_user_info")
    suspend fun updateUserInfo(@Part file: MultipartBody.Part?, @Part("nickname") nickName: RequestBody?): ApiBaseResult<Any>

    /**
     * The old password goes in the "authContent" field, the same field the setters below use for
     * their verification value.
     */
    @FormUrlEncoded
    @POST("/saas-api/cloud-client/user/update_password")
    suspend fun updatePassword(@Field("authContent") oldPwd: String, @Field("password") newPwd: String): ApiBaseResult<Any>

    @FormUrlEncoded
    @POST("/saas-api/cloud-client/user/set_mail")
    suspend fun setMail(@Field("newMail") newMail: String, @Field("authContent") authContent: String): ApiBaseResult<Any>

    @FormUrlEncoded
    @POST("/saas-api/cloud-client/user/set_mobile")
    suspend fun setMobile(@Field("newMobile") newMobile: String, @Field("authContent") authContent: String): ApiBaseResult<Any>

    /**
     * The account and its type are sent alongside the new password and verification value as four
     * form fields.
     */
    @FormUrlEncoded
    @POST("/saas-api/cloud-client/user/set_password")
    suspend fun setPassword(@Field("account")account:String,
                            @Field("password")password:String,
                            @Field("authContent")authContent:String,
                            @Field("accountType")accountType:String): ApiBaseResult<Any>


    @FormUrlEncoded
    @POST("/saas-api/cloud-client/user/set-member-password")
    suspend fun setMemberPassword(@Field("password") password: String): ApiBaseResult<Any>

    /**
     * loginType is ACCOUNT_PASSWORD (authContent: the password, encrypted), SMS_CODE or MAIL_CODE
     * (authContent: the code sent to the account) or a third-party sign-in (authContent: the code
     * that service gave, no account). A new phone number or mail address is registered.
     */
    @FormUrlEncoded
    @POST("/saas-api/cloud-client/auth/login")
    suspend fun login(@Field("loginType") loginType: String, @Field("account") account: String,
                      @Field("authContent") authContent: String, @Field("imageCode") imageCode: String): ApiBaseResult<LoginBean>

    /** accountType is "mobile" or "mail"; imageCode is "" until the server asks for an image captcha. */
    @FormUrlEncoded
    @POST("/saas-api/cloud-client/auth/send-verification-code")
    suspend fun sendCaptcha(@Field("accountType") accountType: String, @Field("account") account: String,
                            @Field("imageCode") imageCode: String): ApiBaseResult<Any>

    @POST("/saas-api/cloud-client/auth/logout")
    suspend fun logout(): ApiBaseResult<Any>

    /** The path is API_URLs.WRITE_OFF, which is blank: callers pass it as [url]. */
    @FormUrlEncoded
    @Headers("domain:core_host")
    @POST
    suspend fun verifyMobileCode(@Url url: String,
                                    @Field("mobile") mobile: String,
                                    @Field("acctNo") acctNo: String,
                                    @Field("code") code: String
    ): ApiBaseResult<Any>
}
