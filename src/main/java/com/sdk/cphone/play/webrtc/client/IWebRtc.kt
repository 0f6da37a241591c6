package com.sdk.cphone.play.webrtc.client

import org.webrtc.IceCandidate

interface IWebRtc {
    /** type "answerSdp", "answerCandidate" or "iceConnectState", with its value. */
    fun onWebRtcCallBack(type: String, value: String?)

    fun onIceCandidate(iceCandidate: IceCandidate)
}
