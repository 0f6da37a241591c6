package com.talbera.device.bean

/** A cloud phone's device parameters (getPhoneParams); simState 1 with a SIM card. */
data class InstanceParamsBean(
    val instanceId: Long = 0L,
    val brandName: String? = null,
    val modelName: String? = null,
    val imei: String? = null,
    val androidId: String? = null,
    val serialNo: String? = null,
    val wifiMac: String? = null,
    val regionTimezone: String? = null,
    val locale: String? = null,
    val simState: Int = 0,
    val simCardOperatorName: String? = null
)
