package com.talbera.basic.bean

/** The start of an upload (SPEED_UPLOAD): its record, where to send the chunks and how large each is. */
data class SpeedUploadBean(val fileRecordId: Long = 0L, val uploadUrl: String = "", val chunkSize: Long = 0L)
