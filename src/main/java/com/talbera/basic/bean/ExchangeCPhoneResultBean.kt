package com.talbera.basic.bean

import java.io.Serializable

/** The answer to a redeem: the codes that worked and those that failed, each with its reason. */
data class ExchangeCPhoneResultBean(
    val successList: List<ExchangeResultSuccess> = emptyList(),
    val failList: List<ExchangeResultFail> = emptyList()
)

data class ExchangeResultSuccess(val redeemCode: String = "") : Serializable

data class ExchangeResultFail(val failReason: String = "", val redeemCode: String = "")
