package com.sdk.cphone.play.webrtc.client

import org.json.JSONObject
import org.webrtc.IceCandidate

object WebRtcUtils {
    /** The candidate as the signalling JSON {candidate, sdpMLineIndex, sdpMid}. */
    fun getCandidate(iceCandidate: IceCandidate): String = JSONObject()
        .put("candidate", iceCandidate.sdp)
        .put("sdpMLineIndex", iceCandidate.sdpMLineIndex)
        .put("sdpMid", iceCandidate.sdpMid)
        .toString()
}
