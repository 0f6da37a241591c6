package com.talbera.device.bean

import java.io.Serializable

/** A phone a task failed on, and why. */
data class IFailReason(val instanceName: String = "", val reason: String = "") : Serializable
