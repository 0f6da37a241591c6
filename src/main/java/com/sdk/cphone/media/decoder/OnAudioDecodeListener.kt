/*
 * Receives decoded audio chunks, with isEof marking the end.
 */
package com.sdk.cphone.media.decoder

interface OnAudioDecodeListener {
    fun onDecode(data: ByteArray?, size: Int, isEof: Boolean)
}
