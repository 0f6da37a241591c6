package com.talbera.message.datasource

import com.talbera.basic.api.BasicApiManager

/**
 * Both calls go through BasicApiManager, not MsgApiManager.
 */
class OptUploadManageDataSource {
    suspend fun getPreInstallGroupDetail3(preinstallGroupId: String) = BasicApiManager.getApi().getPreInstallGroupDetail(preinstallGroupId)
    suspend fun getPreInstallUploadUrl2() = BasicApiManager.getApi().getPreInstallUploadUrl()
}
