/*
 * Drives one cloud-phone stream through the SDK controller: initControlInstance builds the
 * controller from the host's PlayerBean, stored user settings and codec preferences, and
 * startPlayWithLayout or startFloatPlay then starts playback. Most commands pass through to the
 * controller and do nothing while it is null. updateAutoResolution averages delay samples and
 * changes the resolution level through the same controller, and stopPlayer ends play and resets
 * playState. Stream statistics from WebRtcStatsSummary are exposed as LiveData with delays capped
 * at 500, and checkNetLines keeps a list of NetLineTool probes that closeNetLines shuts down and
 * clears.
 */
package com.talbera.device.biz.player

import android.content.Context
import android.view.ViewGroup
import androidx.lifecycle.LiveData
import androidx.lifecycle.map
import com.talbera.basic.bean.PlayerBean
import com.talbera.basic.global.GlobalData
import com.talbera.basic.helper.LogWrite
import com.talbera.device.R
import com.talbera.device.listener.PlayerSessionHost
import com.talbera.libutil.commonutil.Clog
import com.talbera.libutil.commonutil.MMKVUtil
import com.talbera.libutil.listener.AccelerometerListener
import com.talbera.libutil.uiutil.widget.ToastHelper
import com.sdk.cphone.base.utils.Util
import com.sdk.cphone.coresdk.CPhoneControlInstance
import com.sdk.cphone.coresdk.LoginAuthParams
import com.sdk.cphone.coresdk.PlayParams
import com.sdk.cphone.coresdk.enums.ResolutionLevel
import com.sdk.cphone.coresdk.enums.ScanCode
import com.sdk.cphone.coresdk.util.NetLineTool
import com.sdk.cphone.view.SdkView
import java.util.concurrent.ConcurrentHashMap
import org.webrtc.WebRtcStatsSummary

class PlayerSdkManager(private val host: PlayerSessionHost) {

    private var controlInstance: CPhoneControlInstance? = null
    private var speedSum = 0
    private var sampleCount = 0
    /**
     * Passed as the first PlayParams value when initControlInstance builds the controller, so
     * changing it only affects controllers built afterwards.
     */
    var playMode = 3
        private set
    /**
     * Starts at 1, the high-definition slot, so a first average in 0..59 does not call the SDK;
     * values 1 to 4 follow the four branches of updateAutoResolution.
     */
    private var resolutionLevelIndex = 1
    private var playViewEnabled = true
    private var playView: SdkView? = null

    val fpsLiveData: LiveData<String>
        get() = WebRtcStatsSummary.fps

    /**
     * Each read builds a new derived LiveData in which every line's delay above 500 becomes 500.
     */
    val lineRttLiveData: LiveData<Map<String, Long>>
        get() = WebRtcStatsSummary.lineRtt.map { map -> capRttMap(map) }

    /**
     * Each read builds a new derived LiveData that caps the delay at 500, so 730 is shown as 500
     * and 480 stays 480.
     */
    val rttLiveData: LiveData<Int>
        get() = WebRtcStatsSummary.rtt.map { value -> capRtt(value) }

    val isAutoResolution: Boolean
        get() = autoResolution

    private val netLines = ArrayList<NetLineTool>()

    fun setPlayMode(playMode: Int) {
        this.playMode = playMode
    }

    fun setPlayViewEnabled(enabled: Boolean) {
        // The enabled flag is kept even when no view is attached yet, so isPlayViewEnabled reports
        // it before initControlInstance finds the view.
        playView?.isEnabled = enabled
        playViewEnabled = enabled
    }

    fun setOrientation(orientation: Int) {
    }

    fun setResolutionLevel(level: ResolutionLevel) {
        controlInstance?.setResolutionLevel(level)
    }


    fun shake(context: Context) {
        controlInstance?.shake(context)
    }

    fun startAudioTrans(authResult: Int, params: String) {
        controlInstance?.startAudioTrans(authResult, params)
    }

    fun startFloatPlay() {
        LogWrite.i("player", "float use sdk to start play")
        controlInstance!!.startPlay()
    }

    private fun startPlayInternal() {
        // Does nothing when initControlInstance found no PlayerBean and left the controller null.
        if (controlInstance != null) {
            LogWrite.i("player", "activity use sdk to start play")
            controlInstance!!.startPlay()
        }
    }

    fun startSensorTrans(authResult: Int, params: String) {
        controlInstance?.startSensorTrans(authResult, host.asFragmentActivity(), params)
    }

    fun startVideoTrans(authResult: Int, params: String) {
        controlInstance?.startVideoTrans(
            authResult,
            host.asFragmentActivity(),
            host.asFragmentActivity(),
            params
        )
    }

    fun stopPlayer(isOnDestroy: Boolean) {
        Clog.d("trace_play", "开始时间：" + System.currentTimeMillis())
        // Sensor forwarding is stopped before the SDK play, whether or not a controller exists.
        AccelerometerListener.newInstance().stop()
        if (controlInstance != null) {
            controlInstance!!.stopPlay()
            LogWrite.i("player", "to SDK stopPlay")
        }
        // Reset even without a controller, so snapshots taken afterwards do not report a live
        // connection.
        playState = 0
        // Only a stop during destruction closes the host; stopPlayerKeepHost passes false to keep
        // it open.
        if (isOnDestroy) {
            host.finishPlayer()
        }
        Clog.d("trace_play", "结束时间：" + System.currentTimeMillis())
    }

    fun setAudioEnabled(isNotQuiet: Boolean) {
        controlInstance?.setAudioEnabled(isNotQuiet)
    }

    // Every five samples, the average delay picks the resolution level
    fun updateAutoResolution(tts: Int) {
        // The reads are summed and the mean uses integer division: 40, 50, 70, 80, 60 sum to 300,
        // so avg is 60 and the standard-definition branch runs. A negative average falls through
        // to the top-speed branch.
        sampleCount++
        speedSum += tts
        if (sampleCount == 5) {
            val avg = speedSum / sampleCount
            if (avg in 0..59) {
                // Each branch calls the SDK only when the level actually changes, so a steady
                // delay causes no repeated calls.
                if (resolutionLevelIndex != 1) {
                    resolutionLevelIndex = 1
                    setResolutionLevel(ResolutionLevel.QUALITY_HIGH_DEFINITION)
                    Clog.d("trace_mode", "自动模式-高清")
                }
            } else if (avg in 60..119) {
                if (resolutionLevelIndex != 2) {
                    resolutionLevelIndex = 2
                    setResolutionLevel(ResolutionLevel.QUALITY_STANDARD_DEFINITION)
                    Clog.d("trace_mode", "自动模式-标清")
                }
            } else if (avg in 120..179) {
                if (resolutionLevelIndex != 3) {
                    resolutionLevelIndex = 3
                    setResolutionLevel(ResolutionLevel.QUALITY_FLUENCY)
                    Clog.d("trace_mode", "自动模式-流畅")
                }
            } else {
                if (resolutionLevelIndex != 4) {
                    resolutionLevelIndex = 4
                    setResolutionLevel(ResolutionLevel.QUALITY_TOP_SPEED)
                    Clog.d("trace_mode", "自动模式-极速")
                }
            }
            // The window is cleared after every fifth sample, whatever level was chosen.
            sampleCount = 0
            speedSum = 0
        }
    }

    /**
     * Only set from outside through setPlayState and reset to 0 by stopPlayer; the session
     * snapshot treats 1 as connected.
     */
    var playState = 0
        private set

    fun setPlayState(state: Int) {
        playState = state
    }


    /** Probes the delay of each of the phone's lines: NetLineTool on its gateway, at the stream's port. */
    fun checkNetLines(bean: PlayerBean) {
        // Probes from an earlier bean are closed first, so the list only ever holds the current
        // bean's lines; with no control info it stays empty.
        closeNetLines()
        val info = bean.instanceControlInfo ?: return
        info.lines.mapTo(netLines) { NetLineTool("${info.protocol}://${it.gateway}:${info.tcpPort}", it.lineType).apply { check() } }
    }

    fun closeNetLines() {
        for (netLine in netLines) {
            netLine.close()
        }
        netLines.clear()
    }

    fun stopPlayerKeepHost() {
        stopPlayer(false)
    }

    fun startPlayWithLayout() {
        // The controller must exist before play starts; if no bean is present, startPlayInternal
        // silently skips.
        initControlInstance(host.findPlayViewLayout())
        startPlayInternal()
    }

    fun isPlayViewEnabled(): Boolean {
        return playViewEnabled
    }


    fun sendPermissionGranted() {
        // Granted sends status 1 and denied sends status 3 to the controller.
        controlInstance?.sendPermissionStatus(1)
    }

    private var autoResolution = false


    fun sendPermissionDenied() {
        controlInstance?.sendPermissionStatus(3)
    }

    fun sendVolumeDown() {
        controlInstance?.sendKeyEvent(ScanCode.SUB_VOLUME)
    }

    fun sendVolumeUp() {
        controlInstance?.sendKeyEvent(ScanCode.ADD_VOLUME)
    }

    fun pasteToCloud(data: String) {
        controlInstance?.let {
            it.pasteToCloud(
                data, true
            )
            // The toast only appears when a controller exists to receive the text.
            ToastHelper.show(host.asFragmentActivity().getString(R.string.device_copied_cloud_phone_paste))
        }
    }


    fun initControlInstance(cPhoneTextureRoot: ViewGroup?) {
        // A missing root or missing play_view keeps the previously found view, so a rebuild can
        // reuse it.
        if (cPhoneTextureRoot != null) {
            val view = cPhoneTextureRoot.findViewById<SdkView?>(R.id.play_view)
            if (view != null) {
                playView = view
            }
        }
        val userId = MMKVUtil.decodeLong("userId", 0)
        // The idle limit is stored per user and defaults to 1800 seconds.
        val noOpsTime = MMKVUtil.decodeInt("key_cphone_no_ops_time" + userId, 30 * 60)
        val mPlayerBean = host.mPlayerBean
        Clog.d("trace_play", "当前的线路是：" + mPlayerBean?.currentGateway)
        val playerVoice = MMKVUtil.decodeBoolean("key_player_voice", true)
        val instanceSwitchSound = MMKVUtil.decodeInt(
            "switch_instance_sound_key" + userId + (mPlayerBean?.instanceId ?: 0),
            -1
        )
        // -1 means no per-instance setting, so the global voice switch decides
        val playerVolumeState = if (instanceSwitchSound != -1) instanceSwitchSound!!
            else if (playerVoice) 1 else 0
        Clog.d("trace_mode", "初始化第一次的模式：$playMode")
        // Without a bean the controller is neither built nor cleared, so any earlier controller
        // stays in use.
        if (mPlayerBean != null) {
            // The bean's currentGateway takes precedence over the gateway in its control info.
            controlInstance =
                playView!!.Builder().setAuthParam(
                    LoginAuthParams(
                        mPlayerBean.instanceControlInfo!!.protocol,
                        mPlayerBean.currentGateway ?: mPlayerBean.instanceControlInfo!!.gateway,
                        mPlayerBean.instanceControlInfo!!.tcpPort,
                        userId,
                        mPlayerBean.token,
                        mPlayerBean.instanceId,
                        noOpsTime,
                        mPlayerBean.instanceControlInfo!!.extraParams
                    )
                )
                    .setPlayParams(
                        PlayParams(
                            playMode,
                            playerVolumeState,
                            this.isH265Enabled,
                            this.isHardwareDecoding
                        )
                    ).setPlayerCallback(host.playerCallback).build()
        }
    }

    fun sendKeyEvent(code: ScanCode) {
        controlInstance?.sendKeyEvent(code)
    }


    fun setAutoResolution(autoResolution: Boolean) {
        this.autoResolution = autoResolution
        // Disabling discards a partly filled window, so re-enabling starts counting five fresh
        // samples; updateAutoResolution itself does not read this flag.
        if (!autoResolution) {
            sampleCount = 0
            speedSum = 0
        }
    }

    private val isH265Enabled: Boolean
        get() {
            val playerCodec = GlobalData.getPlayerCodec()
            // AUTO defers to whether the device has an H.265 decoder; any other value enables
            // H.265 only when it is exactly H265.
            return if ("AUTO" == playerCodec) Util.isH265DecoderSupport()
            else "H265" == playerCodec
        }

    private val isHardwareDecoding: Boolean
        get() = "SOFT" != GlobalData.getPlayerDecoding()


    private fun capRtt(value: Int): Int {
        return if (value > 500) 500 else value
    }

    private fun capRttMap(map: ConcurrentHashMap<String, Long>): Map<String, Long> {
        // Builds a fresh map, so later changes to the shared stats map do not alter the returned
        // values.
        val result: MutableMap<String, Long> = LinkedHashMap<String, Long>(map.size)
        for ((key, value) in map) {
            result[key] = if (value > 500) 500L else value
        }
        return result
    }
}
