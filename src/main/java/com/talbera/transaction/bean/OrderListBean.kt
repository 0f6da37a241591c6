package com.talbera.transaction.bean

/** A row of the order list; payPrice in fen, createTime in ms. */
data class OrderListBean(
    val orderId: Long = 0,
    val createTime: Long = 0,
    val skuName: String? = null,
    val orderStatusLabel: String? = null,
    val bizType: String? = null,
    val currency: String? = null,
    val payPrice: Long = 0
)
