package com.talbera.transaction.bean

/** The failed codes of one reason. */
data class RedeemFailBean(val failReason: String, val redeemCodeList: List<String>)
