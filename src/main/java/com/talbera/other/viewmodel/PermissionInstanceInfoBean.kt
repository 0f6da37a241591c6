package com.talbera.other.viewmodel

/** A cloud phone of a group, as the instance permission screen lists it. */
data class PermissionInstanceInfoBean(
    val instanceId: Long = 0,
    val instanceName: String = "",
    val groupId: Long = 0
) {
    fun getSimpleData() = PermissionData(instanceId, instanceName)
}

/** What the permission screen needs of a phone: its id, for the switch's key, and its name. */
data class PermissionData(val instanceId: Long, val instanceName: String)
