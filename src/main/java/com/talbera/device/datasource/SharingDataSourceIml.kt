/*
 * Handles share codes and share records for cloud instances. It offers paged searches, creating,
 * renewing and cancelling shares by instance id or by share code, and sharing straight to an
 * account. Results come back typed: ApiBaseResult wrapping a SharingInfoBean, a SharingResultBean,
 * a page list, or Any for cancellations.
 */
package com.talbera.device.datasource

import com.talbera.basic.bean.ApiBaseResult
import com.talbera.basic.bean.ApiResultList
import com.talbera.basic.bean.SharingInfoBean
import com.talbera.device.api.DeviceApiManager
import com.talbera.device.bean.SharingResultBean

/**
 * Share queries and actions, each forwarded to DeviceApiManager.api.
 */
class SharingDataSourceIml {
    /**
     * Pages through share codes with getShareCodePage. searchSharingByType below adds shareType
     * and uses the share-record page instead.
     */
    suspend fun searchSharing(keyword: String, pageNo: Int, pageSize: Int): ApiBaseResult<ApiResultList<MutableList<SharingInfoBean>>>? {
        return DeviceApiManager.api.getShareCodePage(keyword,pageNo,pageSize)
    }

    suspend fun searchSharingByType(keyword: String, pageNo: Int, pageSize: Int,shareType: Int): ApiBaseResult<ApiResultList<MutableList<SharingInfoBean>>>? {
        return DeviceApiManager.api.getShareRecordPage(keyword,pageNo,pageSize,shareType)
    }

    /**
     * Renews shares through renewShares with the interval before durationType. resetShare and
     * shareToAccount take durationType first, so the order of these arguments differs from method
     * to method.
     */
    suspend fun shareDevices(
        instanceIds: String,
        shareInterval: Long,
        durationType: String
    ): ApiBaseResult<SharingResultBean>? {
        return DeviceApiManager.api.renewShares(
            instanceIds,
            shareInterval,
            durationType
        )
    }

    suspend fun cancelSharing(instanceIds: String): ApiBaseResult<Any>? {
        return DeviceApiManager.api.cancelShares(instanceIds)
    }

    suspend fun updateShareCodes(
        shareCodes: String,
        shareInterval: Long,
        durationType: String
    ): ApiBaseResult<SharingResultBean>? {
        return DeviceApiManager.api.renewShareCodes(shareCodes,shareInterval, durationType)
    }

    suspend fun cancelShareCodes(shareCodes: String): ApiBaseResult<Any>? {
        return DeviceApiManager.api.cancelShareCodes(shareCodes)
    }

    /**
     * Creates a new share code through createShareCode and does not renew an existing one.
     */
    suspend fun resetShare(
        instanceIds: String,
        durationType: String,
        shareInterval: Long
    ): ApiBaseResult<SharingResultBean>? {
        return DeviceApiManager.api.createShareCode(instanceIds,durationType,shareInterval)
    }

    suspend fun getShareInfo(instanceId: Long): ApiBaseResult<SharingInfoBean>? {
        return DeviceApiManager.api.getShareCodeDetails(instanceId)
    }

    /**
     * Calls getShareRecordDetails with the instance id and sharingType, and returns its
     * SharingInfoBean result.
     */
    suspend fun setSharingType(instanceId: Long, sharingType: Int): ApiBaseResult<SharingInfoBean>? {
        return DeviceApiManager.api.getShareRecordDetails(instanceId,sharingType)
    }

    /**
     * Goes through shareByCode with the code string and returns a SharingResultBean.
     */
    suspend fun getShareCodeInfo(shareCodes: String): ApiBaseResult<SharingResultBean>? {
        return DeviceApiManager.api.shareByCode(shareCodes)
    }

    /**
     * Shares to the account beShareAcctNo, passing durationType before the interval as resetShare
     * does.
     */
    suspend fun shareToAccount(
        instanceIds: String,
        durationType: String,
        shareInterval: Long,
        beShareAcctNo: String,
    ): ApiBaseResult<SharingResultBean>? {
        return DeviceApiManager.api.shareToAccount(instanceIds,durationType, shareInterval,beShareAcctNo)
    }
}
