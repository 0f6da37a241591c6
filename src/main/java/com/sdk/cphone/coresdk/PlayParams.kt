package com.sdk.cphone.coresdk

/** resolutionLevel as ResolutionLevel.level, playAudio 1 on / 0 off, H.265 and hardware decoding. */
class PlayParams(
    var resolutionLevel: Int,
    val playAudio: Int,
    val h265: Boolean,
    val hardwareDecoding: Boolean
)
