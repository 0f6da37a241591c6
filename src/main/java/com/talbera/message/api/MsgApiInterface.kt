/*
 * Declares the Retrofit suspend endpoints for preinstall groups, preinstall apps and the discover
 * list. Each method takes its full URL at call time through @Url, so the caller chooses the path;
 * the data sources pass API_URLs constants. Every call is a POST, and all except
 * getPreInstallGroups send form-encoded fields. Each returns a nullable ApiBaseResult.
 */
package com.talbera.message.api

import com.talbera.basic.bean.ApiBaseResult
import com.talbera.basic.bean.ApiResultList
import com.talbera.message.bean.DiscoverBean
import com.talbera.message.bean.PreInstallAppBean
import com.talbera.message.bean.PreInstallGroupBean
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.Url

interface MsgApiInterface {
    @POST
    suspend fun getPreInstallGroups(@Url url: String): ApiBaseResult<List<PreInstallGroupBean>>?

    @FormUrlEncoded
    @POST
    suspend fun addPreInstallGroup(
        @Url url: String,
        @Field("preinstallGroupName") preinstallGroupName: String
    ): ApiBaseResult<Any>?

    @FormUrlEncoded
    @POST
    suspend fun updatePreInstallGroup(
        @Url url: String,
        @Field("preinstallGroupId") preinstallGroupId: String,
        @Field("preinstallGroupName") preinstallGroupName: String
    ): ApiBaseResult<Any>?

    @FormUrlEncoded
    @POST
    suspend fun deletePreInstallGroup(
        @Url url: String,
        @Field("preinstallGroupId") preinstallGroupId: String
    ): ApiBaseResult<Any>?

    @FormUrlEncoded
    @POST
    suspend fun getPreInstallApps(
        @Url url: String,
        @Field("preinstallGroupId") preinstallGroupId: String
    ): ApiBaseResult<List<PreInstallAppBean>>?

    @FormUrlEncoded
    @POST
    suspend fun deletePreInstallApp(
        @Url url: String,
        @Field("preinstallAppId") preinstallAppId: String
    ): ApiBaseResult<Any>?

    @FormUrlEncoded
    @POST
    suspend fun getDiscoverList(
        @Url url: String,
        @Field("current") current: Int,
        @Field("size") size: Int
    ): ApiBaseResult<ApiResultList<List<DiscoverBean>>>?
}
