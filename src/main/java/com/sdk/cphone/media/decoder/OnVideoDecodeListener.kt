/*
 * Receives each decoded video frame with its pixel width and height.
 */
package com.sdk.cphone.media.decoder

interface OnVideoDecodeListener {
    fun onDecode(data: ByteArray?, size: Int, width: Int, height: Int)
}
