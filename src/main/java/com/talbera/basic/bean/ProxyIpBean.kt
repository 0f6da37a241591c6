package com.talbera.basic.bean

import java.io.Serializable

/**
 * A proxy address: protocol://host:port, in a country. source 0 is a subscribed (bought) proxy,
 * which has a time left (leftTime, ms) and a product (spuId, ipType); others are the user's own,
 * with a user name and password.
 */
data class ProxyIpBean(
    val proxyIpId: Long = 0,
    val proxyName: String = "",
    val protocol: String? = null,
    val host: String? = null,
    val port: String = "",
    val userName: String? = null,
    val password: String? = null,
    val country: String? = null,
    val source: Int = 0,
    val leftTime: Long = 0,
    val bindInstanceCount: Int = 0,
    val spuId: Long = 0,
    val ipType: String = "",
    var isSelect: Boolean = false
) : Serializable
