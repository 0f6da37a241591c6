package com.talbera.message.api

import com.talbera.basic.bean.ApiBaseResult
import com.talbera.basic.bean.ApiResultList
import com.talbera.message.bean.DiscoverBean
import com.talbera.message.bean.PreInstallAppBean
import com.talbera.message.bean.PreInstallGroupBean
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * Retrofit endpoints for preinstall groups, preinstall apps and the discover feed. Every result is
 * nullable, so callers must handle a null body.
 */
interface MsgApiInterface {
    @POST("")
    suspend fun getPreInstallGroups(): ApiBaseResult<List<PreInstallGroupBean>>?

    @FormUrlEncoded
    @POST("")
    suspend fun addPreInstallGroup(
        @Field("preinstallGroupName") preinstallGroupName: String
    ): ApiBaseResult<Any>?

    @FormUrlEncoded
    @POST("")
    suspend fun updatePreInstallGroup(
        @Field("preinstallGroupId") preinstallGroupId: String,
        @Field("preinstallGroupName") preinstallGroupName: String
    ): ApiBaseResult<Any>?

    @FormUrlEncoded
    @POST("")
    suspend fun deletePreInstallGroup(
        @Field("preinstallGroupId") preinstallGroupId: String
    ): ApiBaseResult<Any>?

    @FormUrlEncoded
    @POST("")
    suspend fun getPreInstallApps(
        @Field("preinstallGroupId") preinstallGroupId: String
    ): ApiBaseResult<List<PreInstallAppBean>>?

    @FormUrlEncoded
    @POST("")
    suspend fun deletePreInstallApp(
        @Field("preinstallAppId") preinstallAppId: String
    ): ApiBaseResult<Any>?

    @FormUrlEncoded
    @POST("")
    suspend fun getDiscoverList(
        @Field("current") current: Int,
        @Field("size") size: Int
    ): ApiBaseResult<ApiResultList<List<DiscoverBean>>>?
}
