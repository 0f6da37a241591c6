// Stand-in for the native WebRTC library (org.webrtc, with the members of its custom build that the
// SDK calls): the native library can't load here and no served package provides this API. Plain
// JVM objects with the called members only: a peer connection negotiates on its own thread (the
// offer in, an answer out, one local host candidate), reports the ICE and connection states once
// a remote candidate has arrived, adds a video and an audio track, hands one frame to the video
// sinks (again after an ICE restart, a new offer with a new ice-ufrag) and opens the data channel,
// whose text messages reach DataChannel.farEnd (the stream server's stand-in, when one listens). It renders and decodes nothing.
package org.webrtc

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor() {
        class Builder {
            fun setFieldTrials(fieldTrials: String) = this
            fun setEnableInternalTracer(enable: Boolean) = this
            fun createInitializationOptions() = InitializationOptions()
        }
        companion object {
            @JvmStatic fun builder(context: Context?) = Builder()
        }
    }

    class Options {
        @JvmField var disableEncryption = false
        @JvmField var disableNetworkMonitor = false
        @JvmField var networkIgnoreMask = 0
    }

    class Builder {
        fun setVideoEncoderFactory(factory: VideoEncoderFactory) = this
        fun setVideoDecoderFactory(factory: VideoDecoderFactory) = this
        fun setOptions(options: Options?) = this
        fun setAudioDeviceModule(module: org.webrtc.audio.AudioDeviceModule) = this
        fun setAudioEncoderFactoryFactory(factory: BuiltinAudioEncoderFactoryFactory) = this
        fun setAudioDecoderFactoryFactory(factory: BuiltinAudioDecoderFactoryFactory) = this
        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    fun createVideoSource(isScreencast: Boolean) = VideoSource()
    fun createVideoTrack(id: String, source: VideoSource?) = VideoTrack()
    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer) =
        PeerConnection(observer)
    fun dispose() {}

    companion object {
        /**
         * Does nothing, unlike the library, whose initialize loads its native code; the builders'
         * setters likewise ignore their arguments.
         */
        @JvmStatic fun initialize(options: InitializationOptions) {}
        @JvmStatic fun builder() = Builder()
    }
}

interface VideoEncoderFactory
interface VideoDecoderFactory
interface VideoDecoder {
    interface ClientCallback
}
class DefaultVideoEncoderFactory(context: EglBase.Context?, intelVp8: Boolean, h264HighProfile: Boolean) : VideoEncoderFactory
class DefaultVideoDecoderFactory(context: EglBase.Context?, clientCallback: VideoDecoder.ClientCallback?) : VideoDecoderFactory
class PlatformSoftwareVideoDecoderFactory(context: EglBase.Context?) : VideoDecoderFactory
class BuiltinAudioEncoderFactoryFactory
class BuiltinAudioDecoderFactoryFactory

interface CapturerObserver
class VideoSource {
    val capturerObserver: CapturerObserver = object : CapturerObserver {}
}

class VideoFrame(val timestampNs: Long)
fun interface VideoSink { fun onFrame(frame: VideoFrame) }

open class MediaStreamTrack {
    private var enabled = true
    fun setEnabled(enable: Boolean): Boolean { enabled = enable; return true }
    fun enabled() = enabled
}
class AudioTrack : MediaStreamTrack()
class VideoTrack : MediaStreamTrack() {
    private val sinks = CopyOnWriteArrayList<VideoSink>()
    /**
     * A null sink is ignored here, unlike the library, which throws.
     */
    fun addSink(sink: VideoSink?) { if (sink != null) sinks.add(sink) }
    fun removeSink(sink: VideoSink?) { sinks.remove(sink) }
    internal fun deliver(frame: VideoFrame) = sinks.forEach { it.onFrame(frame) }
}
class MediaStream {
    @JvmField val videoTracks = mutableListOf<VideoTrack>()
    @JvmField val audioTracks = mutableListOf<AudioTrack>()
}
class RtpReceiver(private val track: MediaStreamTrack) { fun track() = track }

class SessionDescription(@JvmField val type: Type, @JvmField val description: String?) {
    enum class Type { OFFER, ANSWER }
}
interface SdpObserver {
    fun onCreateSuccess(sessionDescription: SessionDescription?)
    fun onSetSuccess()
    fun onCreateFailure(error: String?)
    fun onSetFailure(error: String?)
}
class MediaConstraints {
    class KeyValuePair(val key: String, val value: String)
    @JvmField val mandatory = mutableListOf<KeyValuePair>()
}
class IceCandidate(@JvmField val sdpMid: String?, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String?)

class RTCStats(val type: String, val members: Map<String, Any?>) {
    override fun toString() = "{type: $type, members: $members}"
}
class RTCStatsReport(val statsMap: Map<String, RTCStats>) {
    override fun toString() = statsMap.toString()
}
fun interface RTCStatsCollectorCallback { fun onStatsDelivered(report: RTCStatsReport?) }

class DataChannel internal constructor(private val label: String) {
    class Init { @JvmField var maxRetransmits = -1 }
    class Buffer(@JvmField val data: ByteBuffer, @JvmField val binary: Boolean)
    enum class State { CONNECTING, OPEN, CLOSING, CLOSED }
    interface Observer {
        fun onBufferedAmountChange(previousAmount: Long)
        fun onStateChange()
        fun onMessage(buffer: Buffer)
    }

    /**
     * A channel starts OPEN here, unlike the library's, which stays CONNECTING until negotiated;
     * send drops binary buffers and passes only text bytes to farEnd.
     */
    private var state = State.OPEN
    private var observer: Observer? = null
    fun registerObserver(observer: Observer?) { this.observer = observer }
    fun unregisterObserver() { observer = null }
    fun state() = state
    fun id() = 1
    fun label() = label
    fun bufferedAmount() = 0L
    fun send(buffer: Buffer): Boolean {
        if (state != State.OPEN) return false
        if (!buffer.binary) farEnd?.invoke(ByteArray(buffer.data.remaining()).also { buffer.data.duplicate().get(it) })
        return true
    }
    fun dispose() { state = State.CLOSED; observer?.onStateChange() }

    companion object {
        /** The far peer (the stream server), which receives the text messages sent on any channel. */
        @JvmStatic @Volatile var farEnd: ((ByteArray) -> Unit)? = null
    }
}

class PeerConnection internal constructor(private val observer: Observer) {
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }
    enum class TcpCandidatePolicy { ENABLED, DISABLED }
    enum class SdpSemantics { PLAN_B, UNIFIED_PLAN }
    class IceServer
    class RTCConfiguration(val iceServers: List<IceServer>) {
        @JvmField var tcpCandidatePolicy = TcpCandidatePolicy.ENABLED
        @JvmField var enableCpuOveruseDetection = true
        @JvmField var suspendBelowMinBitrate = false
        @JvmField var audioJitterBufferFastAccelerate = false
        @JvmField var audioJitterBufferMaxPackets = 50
        @JvmField var sdpSemantics = SdpSemantics.UNIFIED_PLAN
        @JvmField var enableDtlsSrtp = true
    }
    interface Observer {
        fun onSignalingChange(signalingState: SignalingState)
        fun onIceConnectionChange(iceConnectionState: IceConnectionState)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(iceGatheringState: IceGatheringState)
        fun onIceCandidate(iceCandidate: IceCandidate?)
        fun onIceCandidatesRemoved(iceCandidates: Array<IceCandidate>)
        fun onAddStream(mediaStream: MediaStream)
        fun onRemoveStream(mediaStream: MediaStream)
        fun onDataChannel(dataChannel: DataChannel)
        fun onRenegotiationNeeded()
        fun onAddTrack(rtpReceiver: RtpReceiver, mediaStreams: Array<MediaStream>) {}
        fun onConnectionChange(state: PeerConnectionState) {}
    }

    // The library calls its observers on its own signalling thread, never the caller's.
    private val signalling = Executors.newSingleThreadExecutor()
    private var remote: SessionDescription? = null
    private var local: SessionDescription? = null
    private var remoteCandidates = 0
    private var localSetAt = 0L
    private var roundTrip = 0L
    private var iceState = IceConnectionState.NEW
    private var state = PeerConnectionState.NEW
    private var video: VideoTrack? = null

    private fun post(block: () -> Unit) { if (!signalling.isShutdown) signalling.execute(block) }

    fun setRemoteDescription(sdpObserver: SdpObserver, sdp: SessionDescription) = post {
        // Takes only an offer whose text starts with v=0; the library also takes an answer to a
        // local offer.
        if (sdp.type != SessionDescription.Type.OFFER || sdp.description.isNullOrEmpty() || !sdp.description.startsWith("v=0")) {
            sdpObserver.onSetFailure("SessionDescription is NULL or not an offer.")
        } else {
            // A new ice-ufrag restarts ICE: the connection waits for the new remote candidates.
            if (remote != null && ufrag(remote) != ufrag(sdp)) { remoteCandidates = 0; iceState = IceConnectionState.NEW }
            remote = sdp
            observer.onSignalingChange(SignalingState.HAVE_REMOTE_OFFER)
            sdpObserver.onSetSuccess()
        }
    }

    /**
     * The answer is the offer's own text with setup made active and each sending direction made
     * recvonly; the constraints are ignored.
     */
    fun createAnswer(sdpObserver: SdpObserver, constraints: MediaConstraints) = post {
        val offer = remote?.description
        if (offer == null) sdpObserver.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription.")
        else sdpObserver.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER,
            offer.replace("a=setup:actpass", "a=setup:active").replace("a=sendrecv", "a=recvonly").replace("a=sendonly", "a=recvonly")))
    }

    /**
     * Takes only an answer after a remote offer; gathering yields one loopback host candidate on
     * port 40000 plus the ms time modulo 20000, e.g. 1000012345 gives 52345.
     */
    fun setLocalDescription(sdpObserver: SdpObserver, sdp: SessionDescription?) = post {
        if (sdp?.type != SessionDescription.Type.ANSWER || remote == null) {
            sdpObserver.onSetFailure("Called in wrong state: no remote offer")
            return@post
        }
        local = sdp
        localSetAt = System.currentTimeMillis()
        observer.onSignalingChange(SignalingState.STABLE)
        sdpObserver.onSetSuccess()
        observer.onIceGatheringChange(IceGatheringState.GATHERING)
        observer.onIceCandidate(IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 ${40000 + (localSetAt % 20000)} typ host generation 0"))
        observer.onIceGatheringChange(IceGatheringState.COMPLETE)
        connectIfReady()
    }

    /**
     * Always true; only a line starting candidate: after a remote offer is counted, and the first
     * one counted connects if the answer is already set.
     */
    fun addIceCandidate(candidate: IceCandidate): Boolean {
        post {
            if (remote != null && candidate.sdp?.startsWith("candidate:") == true) remoteCandidates++
            connectIfReady()
        }
        return true
    }

    fun removeIceCandidates(candidates: Array<IceCandidate>): Boolean = true

    private fun ufrag(sdp: SessionDescription?) = sdp?.description?.lines()?.find { it.startsWith("a=ice-ufrag:") }

    /**
     * CHECKING and CONNECTED are reported back to back with no connectivity check; the tracks are
     * added on the first connection only.
     */
    private fun connectIfReady() {
        if (local == null || remoteCandidates == 0 || iceState == IceConnectionState.CONNECTED || state == PeerConnectionState.CLOSED) return
        roundTrip = System.currentTimeMillis() - localSetAt
        iceState = IceConnectionState.CHECKING
        observer.onIceConnectionChange(iceState)
        iceState = IceConnectionState.CONNECTED
        observer.onIceConnectionChange(iceState)
        if (state == PeerConnectionState.NEW) {
            state = PeerConnectionState.CONNECTED
            observer.onConnectionChange(state)
            val stream = MediaStream()
            video = VideoTrack().also { stream.videoTracks.add(it) }
            stream.audioTracks.add(AudioTrack())
            observer.onAddTrack(RtpReceiver(video!!), arrayOf(stream))
            observer.onAddTrack(RtpReceiver(stream.audioTracks[0]), arrayOf(stream))
        }
        video?.deliver(VideoFrame(System.nanoTime()))
    }

    fun createDataChannel(label: String, init: DataChannel.Init) = DataChannel(label)

    /**
     * Unlike the library's full report, only one candidate-pair entry, and only once connected:
     * currentRoundTripTime is the ms from setLocalDescription to connecting, in seconds, e.g. 250
     * ms gives 0.25.
     */
    fun getStats(callback: RTCStatsCollectorCallback) = post {
        val stats = if (state == PeerConnectionState.CONNECTED)
            mapOf("CP1" to RTCStats("candidate-pair", mapOf("currentRoundTripTime" to roundTrip / 1000.0))) else emptyMap()
        callback.onStatsDelivered(RTCStatsReport(stats))
    }

    fun connectionState() = state
    fun iceConnectionState() = iceState

    fun dispose() {
        state = PeerConnectionState.CLOSED
        iceState = IceConnectionState.CLOSED
        signalling.shutdown()
    }
}

abstract class EglBase {
    interface Context
    val eglBaseContext: Context = object : Context {}
    fun release() {}
    companion object {
        @JvmField val CONFIG_PLAIN = intArrayOf()
    }
}

/** The custom build's EglBase factory. */
object g_2 {
    @JvmStatic fun b(): EglBase = object : EglBase() {}
}

class SurfaceTextureHelper private constructor() {
    fun dispose() {}
    companion object {
        @JvmStatic fun create(threadName: String, sharedContext: EglBase.Context?) = SurfaceTextureHelper()
    }
}

class RendererCommon {
    enum class ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }
    interface GlDrawer
    interface RendererEvents {
        fun onFirstFrameRendered()
        fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int)
    }
}

interface OnFrameRenderStatsListener {
    fun onStat(duration: Long, framesReceived: Int, framesDropped: Int, framesRendered: Int,
               fps: String?, avgRenderTime: String?, avgSwapTime: String?)
}

/**
 * Draws nothing and never calls onFrameResolutionChanged; every frame counts as rendered, none as
 * dropped.
 */
open class SurfaceViewRenderer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    SurfaceView(context, attrs), VideoSink {
    private var events: RendererCommon.RendererEvents? = null
    private var statsListener: OnFrameRenderStatsListener? = null
    private var initAt = 0L
    private var frames = 0

    fun init(sharedContext: EglBase.Context?, rendererEvents: RendererCommon.RendererEvents?,
             configAttributes: IntArray, drawer: RendererCommon.GlDrawer) {
        events = rendererEvents
        initAt = System.currentTimeMillis()
        frames = 0
    }
    fun setScalingType(scalingType: RendererCommon.ScalingType) {}
    fun setOnFrameRenderStatsListener(listener: OnFrameRenderStatsListener?) { statsListener = listener }
    fun release() { events = null; statsListener = null }

    override fun onFrame(frame: VideoFrame) {
        if (++frames == 1) events?.onFirstFrameRendered()
        val duration = System.currentTimeMillis() - initAt
        statsListener?.onStat(duration, frames, 0, frames, "%.1f".format(frames * 1000f / maxOf(duration, 1L)), "0.0", "0.0")
    }
}

class JavaI420Buffer private constructor(val width: Int, val height: Int) {
    val dataY: ByteBuffer = ByteBuffer.allocateDirect(width * height)
    val dataU: ByteBuffer = ByteBuffer.allocateDirect((width + 1) / 2 * ((height + 1) / 2))
    val dataV: ByteBuffer = ByteBuffer.allocateDirect((width + 1) / 2 * ((height + 1) / 2))
    companion object {
        @JvmStatic fun allocate(width: Int, height: Int) = JavaI420Buffer(width, height)
    }
}

/** The custom build's statistics published to the app. */
object WebRtcStatsSummary {
    @JvmField val fps = MutableLiveData<String>()
    @JvmField val rtt = MutableLiveData<Int>()
    @JvmField val lineRtt: LiveData<ConcurrentHashMap<String, Long>> = MutableLiveData()
    @JvmField val brightness = MutableLiveData<Int>()
}

/** The custom build's hook for exceptions raised in its Java callbacks. */
class CPhoneHandlerException {
    interface WebrtcException { fun jniCallJavaException(e: Exception?, msg: String?) }
    companion object {
        @JvmField var sWebrtcException: WebrtcException? = null
    }
}
