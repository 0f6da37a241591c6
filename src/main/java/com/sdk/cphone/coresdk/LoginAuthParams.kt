package com.sdk.cphone.coresdk

/** Where the cloud phone's stream service is (protocol://gateWay:port) and who registers on it. */
class LoginAuthParams(
    val protocol: String?,
    val gateWay: String?,
    val port: Int,
    val userId: Long,
    val token: String?,
    val insId: Long,
    val noOpsTime: Int,
    val extraParams: String?
)
