package com.talbera.device.bean

/** A past transfer of a cloud phone (getTransferHistoryPage). */
class TransferHistoryBean
