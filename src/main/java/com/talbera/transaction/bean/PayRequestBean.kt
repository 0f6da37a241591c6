package com.talbera.transaction.bean

/** An order: the SKUs, the deal (subscribe, renewal, upgrade), the phones or proxy IPs it is for, and the price the buyer was shown (fen). */
data class PayRequestBean(
    val payChannelCode: String,
    val bizType: String,
    val items: List<SkuItemBean>,
    val instanceIds: List<Long>,
    val payPrice: Long,
    val proxyIpIds: List<Long> = emptyList(),
)
