package com.talbera.basic.bean

/** The countries proxies are in: all the user's, and those sold as IDC and as residential. */
data class ProxyRegionBean(
    val allProxyIpInfo: List<ProxyRegionInfoBean>? = null,
    val idcProxyIpInfo: List<ProxyRegionInfoBean>? = null,
    val houseProxyIpInfo: List<ProxyRegionInfoBean>? = null
)

data class ProxyRegionInfoBean(val country: String = "")
