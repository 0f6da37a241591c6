/*
 * Wraps the preinstall app calls. Listing a group's apps and deleting an app go through
 * MsgApiManager, while the group detail call goes through BasicApiManager. Each method returns the
 * API result unchanged.
 */
package com.talbera.message.datasource

import com.talbera.basic.data.http.API_URLs
import com.talbera.basic.api.BasicApiManager
import com.talbera.message.api.MsgApiManager

class OptPreInstallAppManageDataSource {
    suspend fun getPreInstallApps(preinstallGroupId: String) = MsgApiManager.getApi().getPreInstallApps(API_URLs.PRE_INSTALL_APP_LIST, preinstallGroupId)
    suspend fun getPreInstallGroupDetail2(preinstallGroupId: String) = BasicApiManager.api.getPreInstallGroupDetail(API_URLs.GET_PRE_INSTALL_GROUP_DETAIL, preinstallGroupId)
    suspend fun deletePreInstallApp(preinstallAppId: String) = MsgApiManager.getApi().deletePreInstallApp(API_URLs.PRE_INSTALL_APP_REMOVE, preinstallAppId)
}
