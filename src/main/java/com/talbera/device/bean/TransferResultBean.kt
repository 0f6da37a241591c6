package com.talbera.device.bean

/** The outcome of transferring cloud phones (confirmTransfer). */
class TransferResultBean
