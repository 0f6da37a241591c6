package com.talbera.device.bean

/** A past transfer of a cloud phone (getTransferHistoryPage); times in ms, transferResult 1 for success. */
class TransferHistoryBean(val receiveAccount: String = "", val receiveNickName: String = "", val insCode: String = "", val productName: String = "",
                          val leftControlTime: Long = 0L, val transferTime: Long = 0L, val transferResult: Int = 0)
