package com.talbera.basic.bean

import java.io.Serializable

/** A coupon: couponType "cash" (discount in fen) or "disc" (discount shown /10 as the "x-fold" rate); couponStatus avl, unavl, exp. */
data class CouponBean(
    val couponId: Long = 0,
    val couponType: String? = null,
    val discount: Long = 0,
    val couponName: String? = null,
    val startTime: Long = 0,
    val expTime: Long = 0,
    val usageDesc: String? = null,
    val couponStatus: String? = null,
) : Serializable
