package com.talbera.message.datasource

import com.talbera.message.api.MsgApiManager

/**
 * Group create, read, update and delete calls. Each returns the nullable ApiBaseResult as it
 * comes, so null and error handling belong to the caller.
 */
class OptPreInstallGroupManageDataSource {
    suspend fun getPreInstallGroups() = MsgApiManager.getApi().getPreInstallGroups()
    suspend fun addPreInstallGroup(preinstallGroupName: String) = MsgApiManager.getApi().addPreInstallGroup(preinstallGroupName)
    suspend fun deletePreInstallGroup(preinstallGroupId: String) = MsgApiManager.getApi().deletePreInstallGroup(preinstallGroupId)
    suspend fun updatePreInstallGroup(preinstallGroupId: String, preinstallGroupName: String) = MsgApiManager.getApi().updatePreInstallGroup(preinstallGroupId, preinstallGroupName)
}
