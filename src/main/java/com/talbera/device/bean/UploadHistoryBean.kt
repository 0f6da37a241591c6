package com.talbera.device.bean

/** A file uploaded to a cloud phone (getFileUploadRecordPage). */
class UploadHistoryBean
