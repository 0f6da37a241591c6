package com.talbera.transaction.bean

/** The server's price for the items sent: in fen. */
data class CalculatePriceBean(val totalPrice: Long = 0, val payPrice: Long = 0, val currency: String? = null)
