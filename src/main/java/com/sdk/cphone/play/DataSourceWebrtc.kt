/*
 * Call order matters: setSurface must come before preControl, because preControl returns without a
 * client when no surface is set. stopWebrtcClient tears the client down and detaches the frame
 * hook. Peer events arrive through onWebRtcCallBack and onIceCandidate and leave through the
 * DataSource2 signalling. Control input chooses its path in pushControl, while the startAV and
 * sensor answers always go over signalling.
 */
package com.sdk.cphone.play

import android.view.SurfaceView
import com.google.gson.Gson
import com.sdk.cphone.coresdk.CPhoneControlInstance
import com.sdk.cphone.coresdk.UserEventCallBack
import com.sdk.cphone.play.webrtc.client.IWebRtc
import com.sdk.cphone.play.webrtc.client.WebRtcClient
import com.sdk.cphone.videorender.webrtc.widget.WebRtcViewRender
import com.sdk.cphone.ws.packet.BaseProtocolPacket
import com.sdk.cphone.ws.packet.BaseProtocolPacketExt
import com.tencent.mars.xlog.Log
import org.json.JSONObject
import org.webrtc.IceCandidate
import org.webrtc.SurfaceViewRenderer
import org.webrtc.custom.WsVideoDataChannel

/**
 * The session's data source: the signalling of DataSource2 joined to a WebRtcClient. The offer
 * from sendSdp is answered through the peer connection, candidates go both ways, input goes over
 * the DataChannel once the server supports it, and the first frame shown reports 500004.
 */
class DataSourceWebrtc(private val instance: CPhoneControlInstance) : DataSource2(), IWebRtc {
    private var webRtcClient: WebRtcClient? = null
    private var surface: SurfaceViewRenderer? = null
    /**
     * Set by openDataChannel and never cleared in this class, so once it is true all later control
     * input prefers the DataChannel.
     */
    private var useDataChannel = false
    /**
     * Volatile because frames and resets may arrive on different threads.
     */
    @Volatile
    private var firstFrameShown = false
    private var userEventCallBack: UserEventCallBack? = null

    override fun handleCallback(code: Int, obj: String) = instance.handleCallback(code, obj)

    override fun postBinaryFromNative(data: ByteArray) = instance.onBinaryCallBack(data)

    fun setSurface(surfaceView: SurfaceView) {
        // The cast throws ClassCastException unless the view is a SurfaceViewRenderer. Only a
        // WebRtcViewRender also gets the frame hook that drives the 500004 report.
        surface = surfaceView as SurfaceViewRenderer
        (surfaceView as? WebRtcViewRender)?.onFrameRendered = { onFrameShown() }
    }

    /** Prepares the peer connection before the WebSocket connects. */
    fun preControl() {
        val view = surface ?: return
        webRtcClient = WebRtcClient(this).apply {
            onCreate(view.context, null)
            setSurface(view)
        }
    }

    fun stopWebrtcClient() {
        stopStream()
        webRtcClient?.onDestroy()
        webRtcClient = null
        (surface as? WebRtcViewRender)?.onFrameRendered = null
    }

    override fun createAnswer(sdp: String) {
        webRtcClient?.createAnswer(sdp)
    }

    /**
     * Accepts either JSON with sdpMid, sdpMLineIndex and candidate, or a bare candidate line. A
     * bare line is added with sdpMid "0" and index 0, and missing JSON fields default the same
     * way.
     */
    override fun onWebrtcCandidate(candidate: String) {
        val json = runCatching { JSONObject(candidate) }.getOrNull()
        webRtcClient?.addIceCandidate(
            if (json == null) IceCandidate("0", 0, candidate)
            else IceCandidate(json.optString("sdpMid", "0"), json.optInt("sdpMLineIndex"), json.optString("candidate"))
        )
    }

    override fun openDataChannel() {
        useDataChannel = true
    }

    override fun resetFirstFrameState() {
        firstFrameShown = false
    }

    private fun onFrameShown() {
        if (firstFrameShown) return
        firstFrameShown = true
        // timing comes from DataSource2. When it is null, a fresh object is reported with only
        // endTimeFirstFrame set.
        val timing = timing ?: ControlPhaseTiming()
        timing.endTimeFirstFrame = System.currentTimeMillis()
        handleCallback(500004, Gson().toJson(timing))
    }

    override fun onWebRtcCallBack(type: String, value: String?) {
        Log.i(TAG, "webrtc $type: $value")
        when {
            type == "answerSdp" && value != null -> sendWebrtcSdp(value)
            // Only a failed ICE connection is reported, as 502007. Every other type and state is
            // only logged.
            type == "iceConnectState" && value == "iceConnectFailed" -> handleCallback(502007, value)
        }
    }

    override fun onIceCandidate(iceCandidate: IceCandidate) {
        // A null sdpMid is sent as "0" and a null sdp as an empty string.
        sendWebrtcCandidate(iceCandidate.sdpMid ?: "0", iceCandidate.sdpMLineIndex, iceCandidate.sdp ?: "")
    }

    private fun pushControl(packet: BaseProtocolPacket) {
        val client = webRtcClient
        // Falls back to the signalling socket when the DataChannel was never opened or the client
        // has already been destroyed.
        if (useDataChannel && client != null) client.pushPacket(packet) else pushPacket(packet)
    }

    fun sendKeyEvent(action: Int, scanCode: Int) = pushControl(BaseProtocolPacketExt("keyEvent").apply {
        params = mapOf("action" to action, "scanCode" to scanCode)
    })

    fun sendSensor(type: Int, x: Float, y: Float, z: Float, timestampUs: Long) = pushControl(BaseProtocolPacketExt("sensor").apply {
        params = mapOf("type" to type, "x" to x, "y" to y, "z" to z, "timestamp" to timestampUs)
    })

    /** The user's answer to a startAV request (mode 1 microphone, 2 camera); reason 0 agrees. */
    fun onStartAV(mode: Int, reason: Int?) = pushPacket(BaseProtocolPacketExt("onStartAV").apply {
        params = mapOf("mode" to mode, "reason" to reason)
    })

    fun onStartSensor(type: Int, reason: Int?) = pushPacket(BaseProtocolPacketExt("onStartSensors").apply {
        params = mapOf("type" to type, "reason" to reason)
    })

    fun setAudioEnabled(enable: Boolean) {
        webRtcClient?.setPauseAudio(!enable)
    }

    /**
     * Returns false when no client exists, and otherwise whatever the client returns.
     */
    fun pushBinaryViaDataChannel(data: ByteArray): Boolean = webRtcClient?.pushBinaryPacket(data) ?: false

    fun addCustomVideoSource(width: Int, height: Int, fps: Int, channel: WsVideoDataChannel) {
        webRtcClient?.addCustomVideoSource(width, height, fps, channel)
    }

    fun addUserEventCallback(event: UserEventCallBack) {
        // Holds a single callback, so a second add replaces the first.
        userEventCallBack = event
    }

    fun removeUserEventCallback() {
        userEventCallBack = null
    }

    companion object {
        private const val TAG = "DataSourceWebrtc"
    }
}
