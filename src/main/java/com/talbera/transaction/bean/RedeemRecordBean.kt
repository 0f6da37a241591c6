package com.talbera.transaction.bean

/** A redeemed code: redeemType "0" new phone, "1" renewal; redeemDuration and redeemTime in ms. */
data class RedeemRecordBean(
    val redeemCode: String = "",
    val redeemType: String? = null,
    val redeemDuration: Long = 0,
    val instanceName: String? = null,
    val spuName: String? = null,
    val osVersion: String? = null,
    val redeemTime: Long = 0
)
