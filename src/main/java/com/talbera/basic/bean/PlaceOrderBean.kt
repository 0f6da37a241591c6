package com.talbera.basic.bean

/** A placed order: priceDiff 1 when the price changed since it was shown; payContent goes to the pay SDK. */
data class PlaceOrderBean(val orderId: Long = 0, val priceDiff: Int = 0, val payChannelCode: String? = null, val payContent: String = "")
