package com.talbera.device.bean

/** The outcome of transferring cloud phones (confirmTransfer). */
class TransferResultBean(val successList: List<IFailReason> = emptyList(), val failList: List<IFailReason> = emptyList())
