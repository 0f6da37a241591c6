package com.sdk.cphone.base.utils

import android.media.MediaCodecList
import android.media.MediaFormat

object Util {
    /** Whether the device has an H.265 (HEVC) decoder. */
    fun isH265DecoderSupport(): Boolean = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.any { info ->
        !info.isEncoder && info.supportedTypes.any { it.equals(MediaFormat.MIMETYPE_VIDEO_HEVC, true) }
    }
}
