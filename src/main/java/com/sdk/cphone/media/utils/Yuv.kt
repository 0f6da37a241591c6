package com.sdk.cphone.media.utils

import androidx.camera.core.ImageProxy
import java.nio.ByteBuffer

object Yuv {
    class Converted(val buffer: ByteBuffer)

    /** The frame as NV21 in a buffer ready to read, reusing the given one when it is big enough. */
    fun toBuffer(image: ImageProxy, reuse: ByteBuffer?): Converted {
        val bytes = YUVUtils.convertToNV21(image)
        val buffer = if (reuse != null && reuse.capacity() >= bytes.size) reuse.apply { clear() }
        else ByteBuffer.allocateDirect(bytes.size)
        buffer.put(bytes).flip()
        return Converted(buffer)
    }
}
