/*
 * Creates, renames and deletes device groups, and moves instances between them, each by one call
 * to DeviceApiManager.api.
 */
package com.talbera.device.datasource

import com.talbera.device.api.DeviceApiManager

/**
 * 设备组管理
 */
class GroupManageDataSourceIml {
    // 新建群组
    suspend fun createGroup(groupName:String):Any?{
        return DeviceApiManager.api.createGroup(groupName)
    }
    // 重命名群组
    suspend fun renameGroup(groupId: Long, groupName: String):Any?{
        return DeviceApiManager.api.renameGroup(groupId,groupName)
    }

    // 删除群组
    suspend fun deleteGroup(groupId:Long):Any?{
        return DeviceApiManager.api.removeGroup(groupId)
    }

    // 添加到群组
    suspend fun moveDevicesToGroup(toGroupId:Long, instanceIds: String):Any?{
        // The target group id comes before the id string, which matches the order of
        // moveInstancesToGroup.
        return DeviceApiManager.api.moveInstancesToGroup(toGroupId,instanceIds)
    }
}
