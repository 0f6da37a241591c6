package com.talbera.device.bean

/** A file uploaded to a cloud phone (getFileUploadRecordPage). */
data class UploadHistoryBean(
    val fileRecordId: Long = 0L,
    val fileName: String = "",
    val appIconFile: String? = null,
    val uploadEndTime: Long = 0L,
    val instanceName: String? = null,
    val instanceCode: String = "",
    val uploadStatusDesc: String = ""
)
