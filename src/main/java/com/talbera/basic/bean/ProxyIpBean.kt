package com.talbera.basic.bean

/** A proxy address: protocol://host:port, in a country. */
data class ProxyIpBean(
    val protocol: String? = null,
    val host: String? = null,
    val port: Int = 0,
    val country: String? = null
)
