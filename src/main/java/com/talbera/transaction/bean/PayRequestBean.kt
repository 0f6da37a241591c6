package com.talbera.transaction.bean

/** An order: the SKUs, the deal (subscribe, renewal, upgrade), the phones or proxy IPs it is for, the price the buyer was shown (fen), the coupon used (0 none). */
data class PayRequestBean(
    val payChannelCode: String,
    val bizType: String,
    val items: List<SkuItemBean>,
    val instanceIds: List<Long>,
    val payPrice: Long,
    val proxyIpIds: List<Long> = emptyList(),
    val couponId: Long = 0,
)
