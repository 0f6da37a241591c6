package com.talbera.device.bean

/** One function of a cloud phone's manage panel: its code (type_rename, type_reboot, ...), name and icons. */
data class InsFunctionBean(val functionCode: String, val functionName: String, val iconValid: Int, val iconForbidden: Int)
