/*
 * Declares the Retrofit service that the cloud phone client uses to reach its backend. Each
 * suspend method maps to one POST endpoint and returns a nullable ApiBaseResult wrapping the typed
 * payload. Most methods send form-encoded fields through @Field or @FieldMap, and paged lists take
 * pageNo and pageSize and come back as ApiResultList. Methods whose @POST has no path take the
 * full path from the caller as an @Url argument. Methods tagged @Headers("domain:core_host") add
 * that header to their request.
 */
package com.talbera.device.api

import com.talbera.basic.bean.ApiBaseResult
import com.talbera.basic.bean.ApiResultList
import com.talbera.basic.bean.GroupBean
import com.talbera.basic.bean.InsCountBean
import com.talbera.basic.bean.InstanceBean
import com.talbera.basic.bean.PlayerBean
import com.talbera.basic.bean.ScreenshotBean
import com.talbera.basic.bean.SharingInfoBean
import com.talbera.basic.bean.ProxyDeleteResultBean
import com.talbera.basic.bean.ProxyIpBean
import com.talbera.basic.bean.ProxyRegionBean
import com.talbera.device.bean.AppBean
import com.talbera.device.bean.InstanceParamsBean
import com.talbera.device.bean.PhoneParamsBean
import com.talbera.device.bean.ProxyTaskBean
import com.talbera.device.utils.ProxyCheckHelper
import com.talbera.device.bean.ProxyTaskFailBean
import com.talbera.device.bean.SharingResultBean
import com.talbera.device.bean.TransferHistoryBean
import com.talbera.device.bean.TransferResultBean
import com.talbera.device.bean.UploadHistoryBean

import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Url

interface DeviceApiInterface {


    /**
     * 领取实例
     */
    @POST("/saas-api/cloud-client/user/receive-instance")
    suspend fun receiveInstance(): ApiBaseResult<Any>?

    /**
     * 领取资格：1 可领取体验云手机
     */
    @POST("/saas-api/cloud-client/user/get-experience-qual")
    suspend fun getExperienceQualification(): ApiBaseResult<Int>?

    /**
     * 云手机列表（分页）
     */
    @FormUrlEncoded
    @POST("/saas-api/cloud-client/instance/subscribe-page")
    suspend fun getInstanceList(
        @FieldMap request: Map<String, String>,
        @Field("pageNo") pageNo: Int,
        @Field("pageSize") pageSize: Int
    ): ApiBaseResult<ApiResultList<MutableList<InstanceBean>>>?

    /**
     * 各状态云手机数量
     */
    @FormUrlEncoded
    @POST("/saas-api/cloud-client/instance/subscribe-status-count")
    suspend fun getInstanceCount(
        @Field("groupId") groupId: Long,
        @Field("keyword") keyword: String
    ): ApiBaseResult<InsCountBean>?

    /**
     * 分组列表，带各分组符合条件的云手机数
     */
    @FormUrlEncoded
    @POST("/saas-api/cloud-client/user/group-list")
    suspend fun getGroupList(@FieldMap request: Map<String, String>): ApiBaseResult<List<GroupBean>>?

    /**
     * 云手机串流授权
     */
    @FormUrlEncoded
    @POST("/saas-api/cloud-client/instance/control-request")
    suspend fun getPlayAuth(@Field("instanceIds") instanceIds: String): ApiBaseResult<List<PlayerBean>>?

    /**
     * 云手机截图地址
     */
    @FormUrlEncoded
    @POST("/saas-api/cloud-client/instance/screen-cap")
    suspend fun getScreenshots(@Field("instanceIds") instanceIds: String): ApiBaseResult<MutableList<ScreenshotBean>>?

    /**
     * 单台云手机信息. The path is API_URLs.FIND_INSTANCE_INFO, which is blank: callers pass it as [url],
     * as Retrofit takes no blank path in @POST.
     */
    @FormUrlEncoded
    @POST
    suspend fun getInstanceInfo(@Url url: String, @Field("instanceId") instanceId: Long): ApiBaseResult<InstanceBean>?

    /**
     * 续租续期分享码
     */
    @FormUrlEncoded
    @POST("/saas-api/cloud-client/instance/share-code-renewal")
    suspend fun renewShareCodes(
        @Field("shareCodes") shareCodes: String,
        @Field("shareInterval") shareInterval: Long,
        @Field("durationType") durationType: String
    ): ApiBaseResult<SharingResultBean>?

    /**
     * 取消分享码
     */
    @FormUrlEncoded
    @POST("/saas-api/cloud-client/instance/share-code-cancel")
    suspend fun cancelShareCodes(@Field("shareCodes") shareCodes: String): ApiBaseResult<Any>?


    /**
     * 获取实例参数
     */
    @FormUrlEncoded
    @POST("/saas-api/cloud-client/instance/phone-params")
    suspend fun getPhoneParams(
        @Field("instanceIds") instanceIds: String,
    ): ApiBaseResult<List<InstanceParamsBean>>?

    /**
     * 创建分享码
     */
    @FormUrlEncoded
    @POST("/saas-api/cloud-client/instance/create-share-code")
    suspend fun createShareCode(
        @Field("instanceIds") instanceIds: String,
        @Field("durationType") durationType: String,
        @Field("shareInterval") shareInterval: Long,
    ): ApiBaseResult<SharingResultBean>?


    /**
     * 分享续租续期
     */
    @FormUrlEncoded
    @POST("/saas-api/cloud-client/instance/share-renewal")
    suspend fun renewShares(
        @Field("instanceIds") instanceIds: String,
        @Field("shareInterval") shareInterval: Long,
        @Field("durationType") durationType: String
    ): ApiBaseResult<SharingResultBean>?

    /**
     * 分享详情
     */
    @FormUrlEncoded
    @POST("/saas-api/cloud-client/instance/share-record-details")
    suspend fun getShareRecordDetails(
        @Field("instanceId") instanceId: Long,
        @Field("userRole") userRole: Int
    ): ApiBaseResult<SharingInfoBean>?

    @FormUrlEncoded
    @POST("/saas-api/cloud-client/instance/share-code-details")
    suspend fun getShareCodeDetails(@Field("instanceId") instanceId: Long): ApiBaseResult<SharingInfoBean>?

    /**
     * 分享操作记录查询
     */
    @FormUrlEncoded
    @POST("/saas-api/cloud-client/instance/share-record-page")
    suspend fun getShareRecordPage(
        @Field("keyword") keyword: String,
        @Field("pageNo") pageNo: Int,
        @Field("pageSize") pageSize: Int,
        @Field("userRole") userRole: Int
    ): ApiBaseResult<ApiResultList<MutableList<SharingInfoBean>>>?

    /**
     * 分享码列表
     */
    @FormUrlEncoded
    @POST("/saas-api/cloud-client/instance/share-code-page")
    suspend fun getShareCodePage(
        @Field("keyword") current: String,
        @Field("pageNo") listType: Int,
        @Field("pageSize") size: Int
    ): ApiBaseResult<ApiResultList<MutableList<SharingInfoBean>>>?

    /**
     * 按账号创建分享
     */
    @FormUrlEncoded
    @POST("/saas-api/cloud-client/instance/account-share")
    suspend fun shareToAccount(
        @Field("instanceIds") instanceIds: String,
        @Field("durationType") durationType: String,
        @Field("shareInterval") shareInterval: Long,
        @Field("beShareAcctNo") beShareAcctNo: String
    ): ApiBaseResult<SharingResultBean>?

    /**
     * 分享码创建分享
     */
    @FormUrlEncoded
    @POST("/saas-api/cloud-client/instance/code-share")
    suspend fun shareByCode(@Field("shareCodes") shareCodes: String): ApiBaseResult<SharingResultBean>?


    /**
     * 取消分享
     */
    @FormUrlEncoded
    @POST("/saas-api/cloud-client/instance/share-cancel")
    suspend fun cancelShares(@Field("instanceIds") instanceIds: String): ApiBaseResult<Any>?

    /**
     * 创建分组
     */
    @FormUrlEncoded
    @POST("/saas-api/cloud-client/user/create-group")
    suspend fun createGroup(@Field("groupName") groupName: String): ApiBaseResult<Any>?

    /**
     * 分组重命名
     */
    @FormUrlEncoded
    @POST("/saas-api/cloud-client/user/rename-group")
    suspend fun renameGroup(
        @Field("groupId") groupId: Long,
        @Field("name") name: String
    ): ApiBaseResult<Any>?

    /**
     * 移除分组
     */
    @FormUrlEncoded
    @POST("/saas-api/cloud-client/user/remove-group")
    suspend fun removeGroup(@Field("groupId") groupId: Long): ApiBaseResult<Any>?

    /**
     * 移动实例到分组
     */
    @FormUrlEncoded
    @POST("/saas-api/cloud-client/user/group-move-instance")
    suspend fun moveInstancesToGroup(
        @Field("toGroupId") toGroupId: Long,
        @Field("instanceIds") instanceIds: String
    ): ApiBaseResult<Any>?

    /**
     * 批量修改订阅实例名称
     */
    @FormUrlEncoded
    @POST("/saas-api/cloud-client/user/subscribe-batch-rename")
    suspend fun batchRenameSubscribeInstances(
        @Field("instanceIds") instanceIds: String,
        @Field("name") name: String,
        @Field("serialNumberLength") serialNumberLength: Int,
        @Field("startSerialNumber") startSerialNumber: String
    ): ApiBaseResult<Any>?

    /**
     * 修改订阅实例名称
     */
    @FormUrlEncoded
    @POST("/saas-api/cloud-client/user/subscribe-rename")
    suspend fun renameSubscribeInstance(
        @Field("name") name: String,
        @Field("instanceId") instanceId: String
    ): ApiBaseResult<Any>?

    /**
     * 更换实例
     */
    @FormUrlEncoded
    @POST("/saas-api/cloud-client/instance/replace-instance")
    suspend fun replaceInstance(
        @Field("instanceId") instanceId: String,
        @Field("osVersion") osVersion: String
    ): ApiBaseResult<InstanceBean>?

    /**
     * 获取可选项配置
     */
    @POST("/saas-api/cloud-client/instance/phone-optional-params")
    suspend fun getPhoneOptionalParams(): ApiBaseResult<PhoneParamsBean>?

    /**
     * 重置实例参数
     */
    @FormUrlEncoded
    @Headers("domain:core_host")
    @POST("/saas-api/cloud-client/instance/reinitialize")
    suspend fun reinitializeInstance(
        @Field("instanceIds") instanceIds: String,
        @Field("androidId") androidId: Int,
        @Field("imei") imei: Int,
        @Field("serialNo") serialNo: Int,
        @Field("wifiMac") wifiMac: Int,
        @Field("brandId") brandId: String,
        @Field("modelId") modelId: String,
        @Field("regionTimezone") region: String,
        @Field("locale") locale: String,
        @Field("simState") simState: Int,
        @Field("simCardOperatorName") simCardOperatorName: String,
        @Field("positionStrategy") positionStrategy: Int
    ): ApiBaseResult<Any>?

    /**
     * 实例转移确认
     */
    @FormUrlEncoded
    @POST
    suspend fun confirmTransfer(
        @Url url: String,
        @Field("smsCode") smsCode: String,
        @Field("instanceIds") instanceIds: String,
        @Field("receiveAccount") receiveAccount: String,
    ): ApiBaseResult<TransferResultBean>?

    /** Sends a code to the user's own phone (accountType "mobile") or mail ("mail"); imageCode is "" until an image captcha is asked for. */
    @FormUrlEncoded
    @POST("/saas-api/cloud-client/auth/send-verification-code")
    suspend fun sendCaptcha(@Field("accountType") accountType: String, @Field("account") account: String,
                            @Field("imageCode") imageCode: String): ApiBaseResult<Any>?

    /**
     * 转移历史列表
     */
    @FormUrlEncoded
    @POST
    suspend fun getTransferHistoryPage(
        @Url url: String,
        @Field("pageNo") pageNo: Int,
        @Field("pageSize") pageSize: Int
    ): ApiBaseResult<ApiResultList<MutableList<TransferHistoryBean>>>?

    /**
     * 重启实例
     */
    @FormUrlEncoded
    @Headers("domain:core_host")
    @POST("/saas-api/cloud-client/instance/reboot")
    suspend fun rebootInstance(@Field("instanceIds") instanceIds: String): ApiBaseResult<Any>?

    /**
     * 重置实例
     */
    @FormUrlEncoded
    @Headers("domain:core_host")
    @POST("/saas-api/cloud-client/instance/reset")
    suspend fun resetInstance(@Field("instanceIds") instanceIds: String): ApiBaseResult<Any>?

    /**
     * 删除上传记录
     */
    @FormUrlEncoded
    @Headers("domain:core_host")
    @POST("/saas-api/cloud-client/instance/file-upload-delete")
    suspend fun deleteFileUploadRecord(@Field("fileRecordId") fileRecordId: Long): ApiBaseResult<Any>?

    /**
     * 获取上传历史
     */
    @FormUrlEncoded
    @Headers("domain:core_host")
    @POST("/saas-api/cloud-client/instance/file-upload-record-page")
    suspend fun getFileUploadRecordPage(
        @Field("fileUploadType") fileUploadType: String,
        @Field("pageNo") pageNo: Int,
        @Field("pageSize") pageSize: Int
    ): ApiBaseResult<ApiResultList<MutableList<UploadHistoryBean>>>?

    /**
     * 清理实例数据
     */
    @FormUrlEncoded
    @POST
    suspend fun cleanInstanceData(
        @Url url: String,
        @Field("instanceIds") instanceIds: String,
        @Field("cleanType") cleanType: String
    ): ApiBaseResult<Any>?

    /**
     * 实例安装应用/卸载应用. The path is API_URLs.START_STOP_APP, which is blank: callers pass it as [url].
     */
    @FormUrlEncoded
    @POST
    suspend fun operateInstanceApp(
        @Url url: String,
        @Field("instanceIds") instanceIds: String,
        @Field("packageName") packageName: String,
        @Field("operationType") operationType: Int,
    ): ApiBaseResult<Any>?

    /**
     * 获取应用列表. The path is API_URLs.GET_APP_LIST, which is blank: callers pass it as [url].
     */
    @FormUrlEncoded
    @POST
    suspend fun getInstanceAppList(
        @Url url: String,
        @Field("instanceIds") instanceIds: String,
        @Field("operationType") operationType: Int,
    ): ApiBaseResult<MutableList<AppBean>>?

    /** 代理IP列表: source 0 any, 1 subscribed, 2 the user's own; regionName comma-separated; leftTimeLt ms, 0 any */
    @FormUrlEncoded
    @POST("/saas-api/cloud-client/instance/proxy-ip/page")
    suspend fun getProxyList(
        @Field("source") source: Int,
        @Field("regionName") regionName: String,
        @Field("leftTimeLt") leftTimeLt: Long,
        @Field("keyword") keyword: String,
        @Field("pageNo") pageNo: Int,
        @Field("pageSize") pageSize: Int
    ): ApiBaseResult<ApiResultList<MutableList<ProxyIpBean>>>?

    /** 代理IP所在国家 */
    @POST("/saas-api/cloud-client/instance/proxy-ip-countries")
    suspend fun getProxyRegion(): ApiBaseResult<ProxyRegionBean>?

    /** 删除代理IP (ids comma-separated) */
    @FormUrlEncoded
    @POST("/saas-api/cloud-client/instance/proxy-ip/del")
    suspend fun deleteProxy(@Field("proxyIpIds") proxyIpIds: String): ApiBaseResult<ProxyDeleteResultBean>?

    /** 设置订阅代理名称 */
    @FormUrlEncoded
    @POST("/saas-api/cloud-client/instance/proxy-ip/edit-proxy-name")
    suspend fun updateProxyName(@Field("proxyIpId") proxyIpId: Long, @Field("proxyName") proxyName: String): ApiBaseResult<Any>?

    /** 添加自有代理 */
    @FormUrlEncoded
    @POST("/saas-api/cloud-client/instance/proxy-ip/save")
    suspend fun addProxy(
        @Field("protocol") protocol: String,
        @Field("host") host: String,
        @Field("port") port: String,
        @Field("proxyName") proxyName: String?,
        @Field("userName") userName: String?,
        @Field("password") password: String?
    ): ApiBaseResult<ProxyDeleteResultBean>?

    /** 编辑自有代理 */
    @FormUrlEncoded
    @POST("/saas-api/cloud-client/instance/proxy-ip/edit")
    suspend fun editProxy(
        @Field("proxyIpId") proxyIpId: Long,
        @Field("host") host: String,
        @Field("port") port: String,
        @Field("proxyName") proxyName: String,
        @Field("userName") userName: String,
        @Field("password") password: String,
        @Field("protocol") protocol: String
    ): ApiBaseResult<Any>?

    /** 检测代理连通性: a saved proxy by proxyIpId, or an address not saved yet */
    @FormUrlEncoded
    @POST("/saas-api/cloud-client/instance/proxy-ip/check")
    suspend fun checkProxy(@FieldMap request: Map<String, String>): ApiBaseResult<ProxyCheckHelper.CheckResult>?

    /** 云手机绑定的代理 */
    @FormUrlEncoded
    @POST("/saas-api/cloud-client/instance/proxy-ip/instance-proxy-detail")
    suspend fun getInstanceProxy(@Field("instanceId") instanceId: Long): ApiBaseResult<ProxyIpBean>?

    /** 绑定代理到云手机 (both comma-separated; the phones take the proxies in turn), a task */
    @FormUrlEncoded
    @POST("/saas-api/cloud-client/instance/proxy-ip/bind-instance")
    suspend fun bindProxy(@Field("proxyIpIds") proxyIpIds: String, @Field("instanceIds") instanceIds: String): ApiBaseResult<Any>?

    /** 解绑云手机代理 (instanceIds comma-separated; an empty proxyIpIds unbinds whichever proxy each phone uses), a task */
    @FormUrlEncoded
    @POST("/saas-api/cloud-client/instance/proxy-ip/unbind-instance")
    suspend fun unbindProxy(@Field("proxyIpIds") proxyIpIds: String, @Field("instanceIds") instanceIds: String): ApiBaseResult<Any>?

    /**
     * 代理IP任务列表
     */
    @FormUrlEncoded
    @POST("/saas-api/cloud-client/instance/proxy-ip/task-page")
    suspend fun getProxyTaskPage(
        @Field("pageNo") pageNo: Int,
        @Field("pageSize") pageSize: Int
    ): ApiBaseResult<ApiResultList<MutableList<ProxyTaskBean>>>?

    /**
     * 代理IP任务详情
     */
    @FormUrlEncoded
    @POST("/saas-api/cloud-client/instance/proxy-ip/task-detail")
    suspend fun getProxyTaskDetail(
        @Field("proxyTaskId") proxyTaskId: Long
    ): ApiBaseResult<ProxyTaskFailBean>?

}
