package com.talbera.message.datasource

import com.talbera.basic.api.BasicApiManager
import com.talbera.message.api.MsgApiManager

/**
 * The app list and app deletion go through MsgApiManager. Group detail goes through
 * BasicApiManager.
 */
class OptPreInstallAppManageDataSource {
    suspend fun getPreInstallApps(preinstallGroupId: String) = MsgApiManager.getApi().getPreInstallApps(preinstallGroupId)
    suspend fun getPreInstallGroupDetail2(preinstallGroupId: String) = BasicApiManager.getApi().getPreInstallGroupDetail(preinstallGroupId)
    suspend fun deletePreInstallApp(preinstallAppId: String) = MsgApiManager.getApi().deletePreInstallApp(preinstallAppId)
}
