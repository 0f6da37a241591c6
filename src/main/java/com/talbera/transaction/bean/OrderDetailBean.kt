package com.talbera.transaction.bean

import com.talbera.basic.bean.InstanceBean
import com.talbera.basic.bean.ProxyIpBean

/** An order with what it delivered; payPrice in fen, createTime in ms. */
data class OrderDetailBean(
    val orderNo: String? = null,
    val productType: String = "",
    val bizType: String = "",
    val skuName: String? = null,
    val spuName: String? = null,
    val ipTypeLabel: String? = null,
    val payModeName: String? = null,
    val osVersion: String? = null,
    val orderStatusLabel: String? = null,
    val currency: String? = null,
    val payPrice: Long = 0,
    val createTime: Long = 0,
    val items: List<Item> = emptyList()
) {
    /** One bought SKU: the phones or proxy addresses it delivered. */
    data class Item(
        val instances: List<InstanceBean>? = null,
        val proxyIps: List<ProxyIpBean>? = null,
        val allocatedInstanceCount: Int = 0,
        val totalInstanceCount: Int = 0
    )
}
