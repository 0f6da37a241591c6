package com.talbera.device.bean

import java.io.Serializable

/** A cloud phone an operation failed for, and why. */
open class IFailReason(val instanceName: String = "", val reason: String = "") : Serializable
