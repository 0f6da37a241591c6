package com.talbera.basic.bean

/**
 * What a proxy list page asks for: source (0 any, 1 subscribed, 2 the user's own), regions by name
 * (comma-separated), time left below leftTimeLt ms (0 any) and a keyword; the purchase screen asks
 * by ip, product (spuId), type and country.
 */
data class ProxyReqBean(
    val source: Int = 0,
    val regionName: String = "",
    val leftTimeLt: Long = 0,
    val keyword: String = "",
    val ip: String = "",
    val spuId: String = "",
    val type: String = "",
    val country: String = "",
    val pageNo: Int = 1,
    val pageSize: Int = 20
)
