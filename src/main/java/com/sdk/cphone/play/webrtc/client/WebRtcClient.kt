/*
 * Runs the receiving side of a WebRTC session: it answers a remote offer, shows incoming video in
 * a SurfaceViewRenderer, and exchanges messages over a DataChannel. The host calls init once, then
 * onCreate, which builds the EGL context, the factory, the texture helper and the PeerConnection.
 * After that, createAnswer or reconnect apply an offer, and the answer SDP and local candidates go
 * back through iWebRtc. The isStopOrError flag is shared state: reportError and stop set it, and
 * most entry points then return without acting. A private HandlerThread repeats
 * printPeerConnectionStats every second, and onDestroy stops that thread before it disposes the
 * native objects.
 */
package com.sdk.cphone.play.webrtc.client

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.text.TextUtils
import android.util.Log
import com.sdk.cphone.videorender.webrtc.drawer.BaseGenericDrawer2
import com.sdk.cphone.videorender.webrtc.drawer.WebRtcGlRectDrawer2
import com.sdk.cphone.videorender.webrtc.widget.WebRtcViewRender
import com.sdk.cphone.ws.packet.BaseProtocolPacket
import java.nio.ByteBuffer
import com.tencent.mars.xlog.Log as XLog
import org.webrtc.AudioTrack
import org.webrtc.BuiltinAudioDecoderFactoryFactory
import org.webrtc.BuiltinAudioEncoderFactoryFactory
import org.webrtc.CPhoneHandlerException
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.OnFrameRenderStatsListener
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.PlatformSoftwareVideoDecoderFactory
import org.webrtc.RendererCommon
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoDecoder
import org.webrtc.VideoDecoderFactory
import org.webrtc.VideoTrack
import org.webrtc.WebRtcStatsSummary
import org.webrtc.audio.AudioDeviceModule
import org.webrtc.audio.JavaAudioDeviceModule
import org.webrtc.custom.ByteVideoCapturer
import org.webrtc.custom.Config
import org.webrtc.custom.WsVideoDataChannel
import org.webrtc.g_2

/**
 * WebRTC 客户端：负责 PeerConnection 的创建、SDP 应答、DataChannel 收发与统计。
 */
class WebRtcClient(var iWebRtc: IWebRtc?): OnFrameRenderStatsListener {

    companion object {
        private const val TAG = "WebRtcClient"
        /**
         * When true, the video frame sink logs each frame's arrival gap and the stats task logs
         * the full stats report; both read this flag on every pass.
         */
        var statLog = false

        /**
         * Process-wide setup; it must run before onCreate, because onCreate builds a
         * PeerConnectionFactory, which needs PeerConnectionFactory.initialize to have run.
         */
        fun init(context: Context?) {
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(context)
                    .setFieldTrials("WebRTC-IncreasedReceivebuffers/Enabled/6291456")
                    .setEnableInternalTracer(true)
                    .createInitializationOptions()
            )
        }
    }

    private var context: Context? = null
    private var eglBaseContext: EglBase.Context? = null
    private var eglBase: EglBase? = null
    var peerConnection: PeerConnection? = null

    private var mAudioTrack: AudioTrack? = null
    private var mVideoTrack: VideoTrack? = null
    /**
     * Remembered pause flags, so a track that arrives later in onAddStream or onAddTrack starts
     * with the enabled state the host already asked for.
     */
    private var mPauseAudio = false
    private var mPauseVideo = false

    private var peerConnectionFactory: PeerConnectionFactory? = null

    /**
     * Registered only on channels the remote side opens, in onDataChannel; the channel held in
     * dataChannel, which createDataChannel makes, never gets this observer here.
     */
    var dataChannelObserver: DataChannel.Observer? = null
    /**
     * The locally created channel; it is replaced on every move to CONNECTED, and pushPacket and
     * pushBinaryPacket send only through it.
     */
    private var dataChannel: DataChannel? = null

    /** 是否已停止或异常 */
    private var isStopOrError = false

    /**
     * Set by setSurface; the video sinks read it on each frame, so while it is null, frames are
     * dropped without error.
     */
    private var surfaceViewRendererRemote: SurfaceViewRenderer? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null

    // ICE 探测失败尝试
    private var iceReconnectCount = 0
    private val iceReconnectMaxCount = 3
    private var iceReconnectTime: Long = 0

    /**
     * Bound to statThread's looper, so every repeat of the stats runnable after the first one runs
     * on that thread.
     */
    private var handler: Handler
    private var handlerThread: HandlerThread
    /**
     * printPeerConnectionStats posts this same runnable again after each run, which makes a loop
     * that ends only when stopRtcStatTask removes the pending callbacks.
     */
    private val runnable = Runnable { printPeerConnectionStats() }

    /**
     * The thread starts in the constructor, and onDestroy quits it, so each instance gets one
     * stats loop; after onDestroy, a new WebRtcClient is needed.
     */
    init {
        val thread = HandlerThread("statThread")
        thread.start()
        handlerThread = thread
        handler = Handler(thread.looper)
    }

    /**
     * Null before createPeerConnection succeeds and after stop has disposed the connection.
     */
    val iceConnectionStats: PeerConnection.IceConnectionState?
        get() = peerConnection?.iceConnectionState()

    val peerConnectionStats: PeerConnection.PeerConnectionState?
        get() = peerConnection?.connectionState()

    /**
     * Builds a local video track whose frames come from ByteVideoCapturer, which reads the given
     * channel. The track renders straight into surfaceViewRendererRemote. It needs onCreate first,
     * for the factory, the texture helper and the context, and it needs setSurface if the frames
     * are to be seen.
     */
    fun addCustomVideoSource(width: Int, height: Int, fps: Int, wsVideoDataChannel: WsVideoDataChannel) {
        val videoSource = peerConnectionFactory?.createVideoSource(false)

        val capturer = ByteVideoCapturer(wsVideoDataChannel)
        // The context!! call throws a NullPointerException if onCreate has not run or onDestroy
        // has cleared the context.
        capturer.initialize(surfaceTextureHelper, this@WebRtcClient.context!!, videoSource?.capturerObserver)
        capturer.startCapture(width, height, fps)

        val videoTrack = peerConnectionFactory?.createVideoTrack("VIDEO_TRACK_ID", videoSource)
        videoTrack?.setEnabled(true)
        videoTrack?.addSink(surfaceViewRendererRemote)

        XLog.i(TAG, "addCustomVideoSource...")
    }

    fun onCreate(context: Context, clientCallback: VideoDecoder.ClientCallback?) {
        // Clears the stopped flag, so that createPeerConnection's guard and the later createAnswer
        // calls are allowed to proceed.
        isStopOrError = false
        this.context = context
        // The EGL context must exist before the factory and the texture helper are built, because
        // both take eglBaseContext; setSurface reads it too, so it has to come after this method.
        eglBase = g_2.b()
        this.eglBaseContext = eglBase?.eglBaseContext
        // The factory must be assigned before createPeerConnection, which returns early when it is
        // null.
        peerConnectionFactory = createPeerConnectionFactory(clientCallback)

        surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglBaseContext)
        // A failure is routed through reportError, which sets isStopOrError, so later createAnswer
        // and addIceCandidate calls do nothing.
        try {
            createPeerConnection()
        } catch (e: Exception) {
            reportError(e, "Failed to create peer connection")
            Log.d(TAG, "Failed to create peer connection")
        }
    }

    /**
     * Stops the stats loop first, so no getStats request is queued against the PeerConnection
     * while stop disposes it. It then releases the renderer and drops iWebRtc, so later callbacks
     * cannot reach the host.
     */
    fun onDestroy() {
        val startTime = System.currentTimeMillis()
        stopRtcStatTask()
        stop()
        surfaceViewRendererRemote?.release()
        surfaceViewRendererRemote = null
        mAudioTrack = null
        mVideoTrack = null
        eglBaseContext = null
        this.context = null
        this.iWebRtc = null

        XLog.i(TAG, "onDestroy finish:" + (System.currentTimeMillis() - startTime))
    }

    //-------------------------------------WebRTC-------------------------------------------

    private fun stopRtcStatTask() {
        val time = System.currentTimeMillis()
        // Drops the pending stats runnable; quitSafely then lets any message already running
        // finish, and join waits at most 1000 ms for the thread to end.
        handler.removeCallbacksAndMessages(null)
        handlerThread.quitSafely()
        try {
            handlerThread.join(1000)
        } catch (e: InterruptedException) {
            // An interrupt is logged and swallowed, so teardown always goes on to stop().
            Log.e(TAG, "InterruptedException ignore.")
        }
        Log.i(TAG, "statThread destroy,time consuming:" + (System.currentTimeMillis() - time) + "ms")
    }

    /**
     * Sets isStopOrError before disposing, so observer callbacks raised during disposal, such as
     * the ICE state turning CLOSED, see the flag and skip reporting. The PeerConnection is
     * disposed before the factory that created it, and eglBase is released last, after the texture
     * helper that used its context.
     */
    private fun stop() {
        dataChannel?.unregisterObserver()
        dataChannel?.dispose()
        dataChannel = null
        isStopOrError = true

        surfaceTextureHelper?.dispose()
        surfaceTextureHelper = null
        peerConnection?.dispose()
        peerConnection = null
        peerConnectionFactory?.dispose()
        peerConnectionFactory = null
        eglBase?.release()
        eglBase = null

        iceReconnectTime = 0
        iceReconnectCount = 0

        Log.d(TAG, "WebRtcClient stop.............")
    }

    /**
     * Two async steps: msg is applied as the remote OFFER, and only its onSetSuccess creates the
     * answer. A null connection or a stopped client makes the call a no-op.
     */
    fun createAnswer(msg: String?) {
        if (peerConnection == null) {
            XLog.i(TAG, "调试peerConnection:$peerConnection")
        }
        if (peerConnection == null || isStopOrError) {
            XLog.i(TAG, "peerConnection is null or isStopOrError:$isStopOrError")
            return
        }
        peerConnection?.setRemoteDescription(object : SdpObserver {
            override fun onCreateFailure(s: String?) {
                XLog.e(TAG, "createAnswer setRemoteDescription onCreateFailure error: $s")
            }

            override fun onCreateSuccess(sessionDescription: SessionDescription?) {
                Log.d(TAG, "createAnswer setRemoteDescription onCreateSuccess")
            }

            override fun onSetFailure(s: String?) {
                XLog.e(TAG, "createAnswer setRemoteDescription onSetFailure error: $s")
            }

            override fun onSetSuccess() {
                try {
                    // Checks the state again because the client may have stopped between the
                    // request and this async callback.
                    if (peerConnection == null || isStopOrError) {
                        XLog.w(TAG, "peerConnection is null or isStopOrError:$isStopOrError")
                        return
                    }
                    XLog.i(TAG, "createAnswer setRemoteDescription onSetSuccess")
                    val sdpMediaConstraints = MediaConstraints()
                    sdpMediaConstraints.mandatory.add(
                        MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true")
                    )
                    sdpMediaConstraints.mandatory.add(
                        MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true")
                    )
                    // On success, the answer is set as the local description, using this same
                    // observer, whose empty set callbacks ignore that result. The answer SDP is
                    // then sent to the host as "answerSdp" at once, without waiting for
                    // setLocalDescription to complete.
                    peerConnection?.createAnswer(object : SdpObserver {
                        override fun onCreateFailure(s: String?) {
                            XLog.e(TAG, "createAnswer onCreateFailure error: $s")
                            // Going through reportError marks the client stopped, so a failed
                            // answer also blocks later candidates.
                            reportError(null, "Failed to create answer: $s")
                        }
                        override fun onCreateSuccess(sessionDescription: SessionDescription?) {
                            peerConnection?.setLocalDescription(this, sessionDescription)
                            iWebRtc?.onWebRtcCallBack("answerSdp", sessionDescription?.description)
                        }
                        override fun onSetSuccess() {}
                        override fun onSetFailure(s: String?) {}
                    }, sdpMediaConstraints)
                } catch (e: Exception) {
                    // Exceptions here are reported directly and do not set isStopOrError, unlike
                    // the reportError path.
                    CPhoneHandlerException.sWebrtcException?.jniCallJavaException(
                        e, "WebRtcClient.peerConnection.setRemoteDescription.onSetSuccess"
                    )
                }
            }
        }, SessionDescription(SessionDescription.Type.OFFER, msg))
    }

    /**
     * Only the first error after onCreate is forwarded; every later call is dropped until onCreate
     * clears the flag again. The value of e may be null.
     */
    private fun reportError(e: Exception?, msg: String?) {
        if (!isStopOrError) {
            isStopOrError = true
            CPhoneHandlerException.sWebrtcException?.jniCallJavaException(e, msg)
        }
    }

    fun setPauseAudio(pauseAudio: Boolean) {
        // With no track yet, the flag is only stored, and onAddStream or onAddTrack applies it
        // when a track arrives.
        mPauseAudio = pauseAudio
        mAudioTrack?.setEnabled(!mPauseAudio)
    }

    fun setPauseAv(pauseAudio: Boolean, pauseVideo: Boolean) {
        this.setPauseAudio(pauseAudio)
        this.mPauseVideo = pauseVideo
        mVideoTrack?.setEnabled(!mPauseVideo)
    }

    /**
     * Must follow onCreate, because init uses eglBaseContext. An IllegalStateException from init
     * is printed and ignored, and the scaling, keep-screen-on and stats listener are still
     * applied.
     */
    fun setSurface(surface: SurfaceViewRenderer) {
        val glRectDrawer: BaseGenericDrawer2 = WebRtcGlRectDrawer2()
        try {
            surface.init(eglBaseContext, null, EglBase.CONFIG_PLAIN, glRectDrawer)
            // Tells the drawer which orientation to use: a WebRtcViewRender reports its own
            // isPortraitMode, and any other view counts as portrait when its width is less than
            // its height, so a 1080x1920 view gives true.
            glRectDrawer.setSurfaceCallback {
                if (surface is WebRtcViewRender) surface.isPortraitMode
                else surface.width < surface.height
            }
        } catch (e: java.lang.IllegalStateException) {
            e.printStackTrace()
        }
        surface.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
        surface.setKeepScreenOn(true)
        surfaceViewRendererRemote = surface
        // Registers this client for onStat, which forwards the renderer's fps to
        // WebRtcStatsSummary.
        surface.setOnFrameRenderStatsListener(this)
    }

    //-----------------------------PeerConnection---------------------------

    private fun createJavaAudioDevice(): AudioDeviceModule {
        // The error callbacks only log, and the state callbacks are empty, so audio device
        // failures never reach reportError or iWebRtc.
        val audioRecordErrorCallback = object : JavaAudioDeviceModule.AudioRecordErrorCallback {
            override fun onWebRtcAudioRecordInitError(errorMessage: String) {
                Log.e(TAG, "onWebRtcAudioRecordInitError: $errorMessage")
            }

            override fun onWebRtcAudioRecordStartError(
                errorCode: JavaAudioDeviceModule.AudioRecordStartErrorCode,
                errorMessage: String
            ) {
                Log.e(TAG, "onWebRtcAudioRecordStartError: $errorCode. $errorMessage")
            }

            override fun onWebRtcAudioRecordError(errorMessage: String) {
                Log.e(TAG, "onWebRtcAudioRecordError: $errorMessage")
            }
        }
        val audioTrackErrorCallback = object : JavaAudioDeviceModule.AudioTrackErrorCallback {
            override fun onWebRtcAudioTrackInitError(errorMessage: String) {
                Log.e(TAG, "onWebRtcAudioTrackInitError: $errorMessage")
            }

            override fun onWebRtcAudioTrackStartError(
                errorCode: JavaAudioDeviceModule.AudioTrackStartErrorCode,
                errorMessage: String
            ) {
                Log.e(TAG, "onWebRtcAudioTrackStartError: $errorCode. $errorMessage")
            }

            override fun onWebRtcAudioTrackError(errorMessage: String) {
                Log.e(TAG, "onWebRtcAudioTrackError: $errorMessage")
            }
        }
        val audioRecordStateCallback = object : JavaAudioDeviceModule.AudioRecordStateCallback {
            override fun onWebRtcAudioRecordStart() {}
            override fun onWebRtcAudioRecordStop() {}
        }
        val audioTrackStateCallback = object : JavaAudioDeviceModule.AudioTrackStateCallback {
            override fun onWebRtcAudioTrackStart() {}
            override fun onWebRtcAudioTrackStop() {}
        }
        // Reads the context field, so it only works after onCreate has set it.
        return JavaAudioDeviceModule.builder(context)
            .setAudioRecordErrorCallback(audioRecordErrorCallback)
            .setAudioTrackErrorCallback(audioTrackErrorCallback)
            .setAudioRecordStateCallback(audioRecordStateCallback)
            .setAudioTrackStateCallback(audioTrackStateCallback)
            .createAudioDeviceModule()
    }

    private fun createPeerConnectionFactory(clientCallback: VideoDecoder.ClientCallback?): PeerConnectionFactory? {
        // Both encoder options are turned on, and the encoder shares eglBaseContext with the
        // decoders.
        val defaultVideoEncoderFactory = DefaultVideoEncoderFactory(eglBaseContext, true, true)

        // HW decode / SW decode
        val videoDecoderFactory: VideoDecoderFactory = if (Config.useHardwareDecoder) {
            // Config.useHardwareDecoder chooses the decoder factory; only the hardware path
            // receives clientCallback, so the software path never calls it.
            XLog.i(TAG, "[decoder] use DefaultVideoDecoderFactory..")
            DefaultVideoDecoderFactory(eglBaseContext, clientCallback)
        } else {
            XLog.i(TAG, "[decoder] use PlatformSoftwareVideoDecoderFactory..")
            PlatformSoftwareVideoDecoderFactory(eglBaseContext)
        }

        // Options disable media encryption and the network monitor, and set bit 0 of
        // networkIgnoreMask.
        val options = PeerConnectionFactory.Options()
        options.disableEncryption = true
        options.disableNetworkMonitor = true
        options.networkIgnoreMask = 1 shl 0

        val audioDeviceModule = createJavaAudioDevice()
        // Adds the audio device module, the built-in audio codecs, and the chosen video encoder
        // and decoder factories.
        val builder = PeerConnectionFactory.builder()
            .setVideoEncoderFactory(defaultVideoEncoderFactory)
            .setOptions(options)
            .setAudioDeviceModule(audioDeviceModule)
            .setAudioEncoderFactoryFactory(BuiltinAudioEncoderFactoryFactory())
            .setAudioDecoderFactoryFactory(BuiltinAudioDecoderFactoryFactory())
            .setVideoDecoderFactory(videoDecoderFactory)
        builder.setOptions(null)
        audioDeviceModule.release()

        return builder.createPeerConnectionFactory()
    }

    private fun createPeerConnection() {
        XLog.i(TAG, "createPeerConnection..")
        // Does nothing if the factory is missing or an error was already reported, which leaves
        // peerConnection null.
        if (peerConnectionFactory == null || isStopOrError) {
            XLog.e(TAG, "PeerConnection factory is not created,isStopOrError:$isStopOrError")
            return
        }

        // With an empty ICE server list and TCP candidates disabled, candidates come only from
        // local UDP interfaces.
        val iceServers = ArrayList<PeerConnection.IceServer>()
        var rtcConfig = PeerConnection.RTCConfiguration(iceServers)
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED
        rtcConfig.enableCpuOveruseDetection = true
        rtcConfig.suspendBelowMinBitrate = true
        rtcConfig.audioJitterBufferFastAccelerate = true
        // Caps the audio jitter buffer at 20 packets, and fast accelerate lets it drain a backlog
        // quickly.
        rtcConfig.audioJitterBufferMaxPackets = 20
        rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        rtcConfig.enableDtlsSrtp = true

        // Observer callbacks come on a WebRTC internal thread, so the fields they write, such as
        // mVideoTrack and mAudioTrack, are shared with the caller's thread.
        val observer = object : PeerConnection.Observer {
            // Time of the last logged frame; it is only read or written while statLog is true.
            var preTime: Long = 0

            override fun onSignalingChange(signalingState: PeerConnection.SignalingState) {
                XLog.i(TAG, "onSignalingChange $signalingState")
            }

            // FAILED and CLOSED report an error and send "iceConnectFailed", CONNECTED sends
            // "iceConnectConnected", DISCONNECTED is only logged, and any other state sends
            // nothing. Once the client has stopped, no state is forwarded.
            override fun onIceConnectionChange(iceConnectionState: PeerConnection.IceConnectionState) {
                try {
                    XLog.i(TAG, "onIceConnectionChange $iceConnectionState, isStoped: $isStopOrError")
                    var callback: String? = null

                    if (!isStopOrError) {
                        if (PeerConnection.IceConnectionState.FAILED == iceConnectionState
                            || PeerConnection.IceConnectionState.CLOSED == iceConnectionState
                        ) {
                            // ICE 连接失败或已关闭
                            reportError(null, "ICE connection failed.")
                            // reportError has already set the flag by this point, but the callback
                            // is still sent, because the check on isStopOrError passed earlier.
                            callback = "iceConnectFailed"
                        } else if (PeerConnection.IceConnectionState.CONNECTED == iceConnectionState) {
                            callback = "iceConnectConnected"
                        } else if (PeerConnection.IceConnectionState.DISCONNECTED == iceConnectionState) {
                            // This state is not terminal, and may be transitioned to CONNECTED if the connection is re-established, for example in the event
                            // that connectivity is temporarily lost.
                            XLog.e(TAG, "WebRTC ICE disconnect...")
                        }
                        if (!TextUtils.isEmpty(callback)) {
                            iWebRtc?.onWebRtcCallBack("iceConnectState", callback)
                        }
                    }
                } catch (e: Exception) {
                    CPhoneHandlerException.sWebrtcException?.jniCallJavaException(
                        e, "WebRtcClient.createPeerConnection.onIceConnectionChange"
                    )
                }
            }

            override fun onIceConnectionReceivingChange(receiver: Boolean) {
                Log.d(TAG, "onIceConnectionReceivingChange $receiver")
            }

            override fun onIceGatheringChange(iceGatheringState: PeerConnection.IceGatheringState) {
                Log.d(TAG, "onIceGatheringChange $iceGatheringState")
            }

            // Each non-null candidate goes to the host twice: as a string built by
            // WebRtcUtils.getCandidate, under "answerCandidate", and as the raw object through
            // onIceCandidate.
            override fun onIceCandidate(iceCandidate: IceCandidate?) {
                try {
                    Log.d(TAG, "onIceCandidate")
                    if (iceCandidate != null) {
                        iWebRtc?.onWebRtcCallBack("answerCandidate", WebRtcUtils.getCandidate(iceCandidate))
                        iWebRtc?.onIceCandidate(iceCandidate)
                    }
                } catch (e: Exception) {
                    CPhoneHandlerException.sWebrtcException?.jniCallJavaException(
                        e, "WebRtcClient.createPeerConnection.onIceCandidate"
                    )
                }
            }

            override fun onIceCandidatesRemoved(iceCandidates: Array<IceCandidate>) {
                try {
                    Log.d(TAG, "onIceCandidatesRemoved")
                    peerConnection?.removeIceCandidates(iceCandidates)
                } catch (e: Exception) {
                    CPhoneHandlerException.sWebrtcException?.jniCallJavaException(
                        e, "WebRtcClient.createPeerConnection.onIceCandidatesRemoved"
                    )
                }
            }

            override fun onAddStream(mediaStream: MediaStream) {
                try {
                    Log.d(TAG, "onAddStream")
                    // Moves the renderer sink from the previous track to the new one, so the same
                    // view does not get frames from two tracks.
                    if (mVideoTrack != null) {
                        mVideoTrack?.removeSink(surfaceViewRendererRemote)
                    }
                    if (!mediaStream.videoTracks.isEmpty()) {
                        XLog.i(TAG, "videoTracks.size=" + mediaStream.videoTracks.size)
                        // Only the first video track and the first audio track of the stream are
                        // used; any others are ignored.
                        mVideoTrack = mediaStream.videoTracks[0]
                        mVideoTrack?.addSink(surfaceViewRendererRemote)
                        mVideoTrack?.setEnabled(!mPauseVideo)
                        XLog.i(TAG, "视频状态:" + mVideoTrack?.enabled())
                    }
                    if (!mediaStream.audioTracks.isEmpty()) {
                        XLog.i(TAG, "audioTracks.size=" + mediaStream.audioTracks.size)
                        mAudioTrack = mediaStream.audioTracks[0]
                        mAudioTrack?.setEnabled(!mPauseAudio)
                        XLog.i(TAG, " :" + mAudioTrack?.enabled())
                    }
                } catch (e: Exception) {
                    CPhoneHandlerException.sWebrtcException?.jniCallJavaException(
                        e, "WebRtcClient.createPeerConnection.onAddStream"
                    )
                }
            }

            override fun onRemoveStream(mediaStream: MediaStream) {
                try {
                    Log.d(TAG, "onRemoveStream")
                    // If the stream has no video track, the index throws, and the catch passes the
                    // exception to the handler.
                    mediaStream.videoTracks[0].removeSink(surfaceViewRendererRemote)
                } catch (e: Exception) {
                    CPhoneHandlerException.sWebrtcException?.jniCallJavaException(
                        e, "WebRtcClient.createPeerConnection.onRemoveStream"
                    )
                }
            }

            override fun onDataChannel(dataChannel: DataChannel) {
                Log.d(TAG, "onDataChannel")
                if (dataChannelObserver != null) {
                    // Such a channel is not stored in dataChannel, so its messages arrive through
                    // the observer, but the push methods never send on it.
                    dataChannel.registerObserver(dataChannelObserver)
                }
            }

            override fun onRenegotiationNeeded() {
                Log.d(TAG, "onRenegotiationNeeded")
            }

            // Keeps the received track and applies the stored pause flag; audio and video are told
            // apart by the track's runtime type.
            override fun onAddTrack(rtpReceiver: RtpReceiver, mediaStreams: Array<MediaStream>) {
                Log.d(TAG, "onAddTrack ")
                val track = rtpReceiver.track()
                if (track is VideoTrack) {
                    this@WebRtcClient.mVideoTrack = track
                    Log.d(TAG, "onAddVideoTrack")
                    track.setEnabled(!mPauseVideo)
                    XLog.i(TAG, "视频状态:" + track.enabled() + ", 视频数据：" + track)

                    // For each frame, the sink may log its timing and then passes the frame to
                    // whatever renderer is set at that moment, so a view set after the track
                    // arrived still gets frames.
                    track.addSink { frame ->
                        if (statLog) {
                            val now = System.currentTimeMillis()
                            XLog.i(
                                TAG, "视频帧, timestampNs:" + frame.timestampNs +
                                        ", 当前时间:" + now +
                                        ", 与上个帧时间差:" + (now - preTime)
                            )
                            // For example, frames logged at 1000 ms and 1033 ms show a gap of 33
                            // ms on the second line.
                            preTime = System.currentTimeMillis()
                        }
                        surfaceViewRendererRemote?.onFrame(frame)
                    }
                }
                if (track is AudioTrack) {
                    this@WebRtcClient.mAudioTrack = track
                    track.setEnabled(!mPauseAudio)
                    XLog.i(TAG, "音频状态:" + track.enabled() + ", 音频数据：" + track)

                    // A one-time stats dump when the audio track appears, separate from the
                    // periodic loop.
                    peerConnection?.getStats { report ->
                        XLog.i(TAG, report.toString())
                    }
                }
            }

            override fun onConnectionChange(state: PeerConnection.PeerConnectionState) {
                Log.i(TAG, "onConnectionChange $state")
                // FAILED marks the client stopped. Each move into CONNECTED calls
                // createDataChannel, which disposes any previous channel and makes a new one.
                if (state === PeerConnection.PeerConnectionState.FAILED) {
                    reportError(null, "DTLS connection failed.")
                } else if (state === PeerConnection.PeerConnectionState.CONNECTED) {
                    // 连接建立后创建 DataChannel
                    createDataChannel()
                }
            }
        }

        // If the factory returns null, the stats loop still runs, skipping getStats and posting
        // itself again.
        peerConnection = peerConnectionFactory?.createPeerConnection(rtcConfig, observer)
        // The first tick runs on the caller's thread; every later tick runs on statThread through
        // the handler.
        printPeerConnectionStats()
    }

    private fun createDataChannel() {
        Log.i(TAG, "createDataChannel")

        val init = DataChannel.Init().apply {
            // Gives up on a message after 3 retransmissions, so delivery is only partly reliable.
            maxRetransmits = 3
        }
        // The old channel is released before the new one replaces it, so at most one local channel
        // is held at a time.
        dataChannel?.unregisterObserver()
        dataChannel?.dispose()
        dataChannel = peerConnection?.createDataChannel("dataChannel", init)

        Log.i(
            TAG,
            "peerConnect State: " + peerConnection?.connectionState() +
                    ", dataChannel.state() :" + dataChannel?.state() + ",id:" + dataChannel?.id()
        )
    }

    /**
     * Sends the packet's JSON as a UTF-8 text message, with binary set to false. The packet is
     * dropped silently when there is no channel, and with only a warning when the channel is not
     * OPEN; there is no check on the buffered amount.
     */
    fun pushPacket(packet: BaseProtocolPacket) {
        val dataChannel = this.dataChannel
        if (dataChannel == null) return

        if (dataChannel.state() == DataChannel.State.OPEN) {
            val buf = packet.toJSON().toByteArray(Charsets.UTF_8)
            val data = ByteBuffer.wrap(buf)
            dataChannel.send(DataChannel.Buffer(data, false))
        } else {
            XLog.w(TAG, "DataChannel state is :" + dataChannel.state())
        }
    }

    /**
     * 通过 DataChannel 以二进制模式发送数据。
     *
     * @param data 待发送的数据
     * @return true 发送成功，false DataChannel 未就绪或发送缓冲区已满
     */
    fun pushBinaryPacket(data: ByteArray): Boolean {
        val dataChannel = this.dataChannel ?: return false

        if (dataChannel.state() != DataChannel.State.OPEN) {
            XLog.w(TAG, "DataChannel state is :" + dataChannel.state() + ", cannot send binary data")
            return false
        }

        // 发送缓冲区超过 2MB 时丢帧
        if (dataChannel.bufferedAmount() > 2 * 1024 * 1024L) {
            XLog.w(TAG, "DataChannel buffer full (${dataChannel.bufferedAmount()} bytes), dropping frame")
            return false
        }

        dataChannel.send(DataChannel.Buffer(ByteBuffer.wrap(data), true)) // binary=true
        return true
    }

    /**
     * Applies the new offer to the existing PeerConnection through createAnswer; after an error or
     * stop, it does nothing.
     */
    fun reconnect(sdp: String) {
        Log.i(TAG, "RTP Reconnect...")
        createAnswer(sdp)
    }

    fun addIceCandidate(candidate: IceCandidate?) {
        // Candidates that arrive before onCreate, after stop or after an error are discarded, not
        // queued.
        if (peerConnection == null || candidate == null || isStopOrError) {
            return
        }
        Log.d(TAG, "addIceCandidate")
        peerConnection?.addIceCandidate(candidate)
    }

    /**
     * Keeps each Log.d call at most 4000 characters by splitting the text recursively; for
     * example, 9500 characters are logged as 4000, 4000 and 1500.
     */
    private fun logLongString(tag: String, longString: String) {
        if (longString.length > 4000) {
            val s = longString.substring(0, 4000)
            Log.d(tag, s)
            val s2 = longString.substring(4000)
            logLongString(tag, s2)
        } else {
            Log.d(tag, longString)
        }
    }

    /**
     * Drops trailing empty lines before logging. For example, "a\nb\n\n" splits into a, b, "", "",
     * and the last non-empty index is 1, so "a\nb\n" is logged; input with no non-empty line logs
     * nothing.
     */
    private fun printCompleteString(json: String) {
        val list = json.split("\n")
        val lastNonEmptyIndex = list.indexOfLast { it.isNotEmpty() }
        val filteredList = if (lastNonEmptyIndex != -1) {
            list.take(lastNonEmptyIndex + 1)
        } else {
            emptyList()
        }
        val stringBuilder = StringBuilder()
        for (element in filteredList) {
            stringBuilder.append(element).append("\n")
        }
        if (stringBuilder.isNotEmpty()) {
            logLongString("WebRtcStats", stringBuilder.toString())
        }
    }

    /**
     * The -1 values mean that no sample has been seen yet. The dnl sums add up across the current
     * window, and dnlWindowStart stays 0 until the first valid sample.
     */
    private var lastFramesDecoded: Long = -1
    private var lastDecodeSec: Double = -1.0
    private var lastInterFrameDelay: Double = -1.0
    private var lastPacketsLost: Long = -1
    private var dnlDecodeMsSum: Double = 0.0
    private var dnlInterDelayMsSum: Double = 0.0
    private var dnlFramesSum: Long = 0
    private var dnlLostSum: Long = 0
    private var dnlWindowStart: Long = 0

    private fun printPeerConnectionStats() {
        // getStats is async, and its callback runs on a WebRTC thread, which also calls
        // sampleDownlinkStats and updates the window fields.
        peerConnection?.getStats { rtcStatsReport ->
            if (statLog) {
                val stats = rtcStatsReport?.toString() ?: ""
                printCompleteString(stats)
            }
            val values = rtcStatsReport?.statsMap?.values
            if (values != null) {
                for (value in values) {
                    if (value != null) {
                        val members = value.members
                        if (members != null && !members.isEmpty()) {
                            if ("candidate-pair" == value.type) {
                                val rtt = members["currentRoundTripTime"]
                                if (rtt != null) {
                                    // currentRoundTripTime is in seconds, so 0.0234 becomes 23 ms.
                                    // If several candidate pairs report it, the last one in map
                                    // order wins.
                                    WebRtcStatsSummary.rtt.postValue(((rtt as Double) * 1000).toInt())
                                }
                            }
                            // Matches video streams under either the "kind" key or the "mediaType"
                            // key, so a report that uses either name is sampled.
                            if ("inbound-rtp" == value.type &&
                                ("video" == members["kind"] || "video" == members["mediaType"])
                            ) {
                                sampleDownlinkStats(members)
                            }
                        }
                    }
                }
            }
        }
        // Reposted right after the request, not when the result comes back, so requests are spaced
        // 1 s apart whatever the stats latency.
        handler.postDelayed(runnable, 1000L)
    }

    private fun sampleDownlinkStats(members: Map<String, Any?>) {
        // Without totalDecodeTime or framesDecoded, the sample is skipped entirely, and the
        // previous values stay as they were.
        val totalDecode = members["totalDecodeTime"] as? Double ?: return
        val decoded = members["framesDecoded"] as? Long ?: return
        val interDelay = members["totalInterFrameDelay"] as? Double ?: 0.0
        val lost = (members["packetsLost"] as? Number)?.toLong() ?: 0L

        // The first sample only seeds the last values; deltas count only when framesDecoded has
        // grown, and a repeated count still refreshes the last values.
        val freshFrame = lastFramesDecoded >= 0 && decoded > lastFramesDecoded
        if (freshFrame) {
            dnlDecodeMsSum += (totalDecode - lastDecodeSec) * 1000
            dnlInterDelayMsSum += (interDelay - lastInterFrameDelay) * 1000
            dnlFramesSum += decoded - lastFramesDecoded
            // If packetsLost goes down between samples, the sample adds 0 instead of a negative
            // number.
            dnlLostSum += if (lost >= lastPacketsLost) lost - lastPacketsLost else 0L
        }
        lastDecodeSec = totalDecode
        lastFramesDecoded = decoded
        lastInterFrameDelay = interDelay
        lastPacketsLost = lost

        val now = System.currentTimeMillis()
        // The window starts at the first valid sample, and a report needs at least 5000 ms and at
        // least one counted frame.
        if (dnlWindowStart == 0L) dnlWindowStart = now
        if (now - dnlWindowStart >= 5000 && dnlFramesSum > 0) {
            // For example, a 5000 ms window with 150 frames and 600 ms of decode time gives an
            // average of 4.0 ms and a decodeFps of 150*1000/5000 = 30, which is integer division.
            val avgDecode = String.format("%.1f", dnlDecodeMsSum / dnlFramesSum)
            val avgInter = String.format("%.1f", dnlInterDelayMsSum / dnlFramesSum)
            val fps = dnlFramesSum * 1000 / (now - dnlWindowStart)
            Log.i(
                "WebRtcStats", "DNL decode avg=" + avgDecode +
                    "ms | frameInterval avg=" + avgInter +
                    "ms | decodeFps=" + fps +
                    " | pktsLost=" + dnlLostSum
            )
            // Resets the sums and restarts the window at now, while the last-sample values carry
            // over, so no frames are lost between windows.
            dnlDecodeMsSum = 0.0
            dnlInterDelayMsSum = 0.0
            dnlFramesSum = 0
            dnlLostSum = 0
            dnlWindowStart = now
        }
    }

    //-------------SurfaceViewRendererRemote回调-------------
    override fun onStat(
        duration: Long,
        framesReceived: Int,
        framesDropped: Int,
        framesRendered: Int,
        fps: String?,
        avgRenderTime: String?,
        avgSwapTime: String?
    ) {
        // Called through the listener that setSurface registers; of all the render stats, only a
        // non-null fps string is published.
        if (fps != null) {
            WebRtcStatsSummary.fps.postValue(fps)
        }
    }
}
