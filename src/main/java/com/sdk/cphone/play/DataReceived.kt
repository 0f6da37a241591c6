package com.sdk.cphone.play

/** What the signalling layer hands on: callback codes, the offer, remote candidates, media. */
interface DataReceived {
    fun handleCallback(code: Int, obj: String)

    fun createAnswer(sdp: String)

    fun onWebrtcCandidate(candidate: String)

    fun openDataChannel()

    fun resetFirstFrameState()

    fun postBinaryFromNative(data: ByteArray)
}
