package com.sdk.cphone.media.vo

/** What the cloud phone asked to capture (startAV): audio format, or camera size, side and fps. */
data class AvRecordParam(
    val channel: Int,
    val sampleRate: Int,
    val sampleWidth: Int,
    val width: Int?,
    val height: Int?,
    val cameraType: Int,
    val mode: Int,
    val fps: Int?
)
