package com.talbera.basic.bean

import java.io.Serializable

/** A cloud phone of the account: instanceCode is the code shown to the user. */
data class InstanceBean(
    val instanceId: Long = 0,
    val instanceName: String? = null,
    val instanceCode: String? = null,
    val osVersion: String? = null
) : Serializable
