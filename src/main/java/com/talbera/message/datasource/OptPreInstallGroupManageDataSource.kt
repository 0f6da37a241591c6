/*
 * Wraps the four preinstall group calls (list, create, delete, rename) on MsgApiManager, and each
 * one pairs a single API_URLs constant with its arguments. Rename passes the id before the name,
 * which matches the parameter order of the interface.
 */
package com.talbera.message.datasource

import com.talbera.basic.data.http.API_URLs
import com.talbera.message.api.MsgApiManager

class OptPreInstallGroupManageDataSource {
    suspend fun getPreInstallGroups() = MsgApiManager.getApi().getPreInstallGroups(API_URLs.PRE_INSTALL_GROUP_LIST)
    suspend fun addPreInstallGroup(preinstallGroupName: String) = MsgApiManager.getApi().addPreInstallGroup(API_URLs.PRE_INSTALL_GROUP_CREATE, preinstallGroupName)
    suspend fun deletePreInstallGroup(preinstallGroupId: String) = MsgApiManager.getApi().deletePreInstallGroup(API_URLs.PRE_INSTALL_GROUP_DELETE, preinstallGroupId)
    suspend fun updatePreInstallGroup(preinstallGroupId: String, preinstallGroupName: String) = MsgApiManager.getApi().updatePreInstallGroup(API_URLs.PRE_INSTALL_GROUP_RENAME, preinstallGroupId, preinstallGroupName)
}
