/*
 * Runs the signalling exchange for a remote stream on top of the WebSocket base class. sendAuthMsg
 * and setDisplayMsg store the server URL, the register packet and the display settings; startPlay
 * opens the connection, and onOpen then sends the register packet. onMessageResp dispatches each
 * server JSON message on its cmdCode. A successful onRegister records the server's stream version
 * and SDP compression flag, then sends startStream, either at once or after pullLicense; the SDP
 * and candidates that come back go to createAnswer and onWebrtcCandidate. beforeSend arms named
 * timeout tasks that the matching replies remove, afterSend reacts to packets once they are sent,
 * and every outcome reaches handleCallback as a numeric code with a text or JSON payload.
 */
package com.sdk.cphone.play

import android.util.Base64
import com.sdk.cphone.coresdk.LoginAuthParams
import com.sdk.cphone.coresdk.PlayParams
import com.sdk.cphone.coresdk.SensorUtil
import com.sdk.cphone.ws.WebSocket
import com.sdk.cphone.ws.packet.BaseProtocolPacket
import com.sdk.cphone.ws.packet.BaseProtocolPacketExt
import com.sdk.cphone.ws.packet.DataProtocolPacket
import com.sdk.cphone.ws.packet.ICEPacket
import com.sdk.cphone.ws.packet.OnStopAVPacket
import com.sdk.cphone.ws.packet.PermissionStatusPacket
import com.sdk.cphone.ws.packet.RegisterPacket
import com.sdk.cphone.ws.packet.SdpPacket
import com.sdk.cphone.ws.packet.SystemEventPacket
import com.sdk.cphone.ws.vo.Candidate
import com.sdk.cphone.ws.vo.ClientConfigItem
import com.sdk.cphone.ws.vo.DisplayParam
import com.sdk.cphone.ws.vo.SystemEventData
import com.tencent.mars.xlog.Log
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.InflaterInputStream
import okhttp3.Response
import okio.ByteString
import org.json.JSONException
import org.json.JSONObject
import org.webrtc.WebRtcStatsSummary

abstract class DataSource2 : WebSocket(), DataReceived {

    companion object {
        private const val TAG = "WebSocket"

        /**
         * Token lifetime in milliseconds: 3 * 60 * 1000 = 180000. onOpen and reconnect compare the
         * time since the last onPing against it.
         */
        private const val TOKEN_EXPIRE_TIME = 3 * 60 * 1000

        // 注册超时
        const val TIMEOUT_TASK_REGISTER = "registerTimeout"
        // 服务取流超时
        const val TIMEOUT_TASK_PULL_LICENSE = "pullLicenseTimeout"
        // SDP回复超时
        const val TIMEOUT_TASK_SDP = "sdpTimeout"
        // CANDIDATE回复超时
        const val TIMEOUT_TASK_CANDIDATE = "candidateTimeout"

        /**
         * Each of the four timeout lengths below is 10000 ms.
         */
        private const val REGISTER_TIMEOUT = 10000L

        private const val PULL_LICENSE_TIMEOUT = 10000L

        private const val CANDIDATE_TIMEOUT = 10000L

        private const val SDP_TIMEOUT = 10000L
    }

    private var serverUrl: String? = null

    /**
     * stream版本号
     */
    protected var streamVersion: Long? = null

    /**
     * Created once by startPlay and then reused across reconnects, so its start time keeps the
     * first connection attempt. The callbacks fill in the end times of each phase.
     */
    protected var timing: ControlPhaseTiming? = null

    /**
     * Set by setDisplayMsg. It is sent as the params of startStream, and of setPlayParams on old
     * servers, so it must be set before onRegister arrives or those params are null.
     */
    protected var displayParam: DisplayParam? = null

    /**
     * Created fresh in stopStream for each stop. afterSend counts it down once the stopStream
     * packet has gone out.
     */
    private var stopDownLatch: CountDownLatch? = null

    /**
     * Stored by sendSyncConfig. afterSend pushes it as a DataProtocolPacket after the
     * sendCandidate packet is sent, and onRegister uses its presence to warn about servers older
     * than version 1001006.
     */
    protected var clientConfigItem: ClientConfigItem? = null

    /**
     * Built by sendAuthMsg and sent by onOpen on every successful open, including reconnects. Its
     * sessionId is cleared before each send.
     */
    private var registerPacket: RegisterPacket? = null

    /**
     * 是否开启sdp压缩，默认开启
     */
    private var sdpCompress: Int = 1

    /**
     * Versions here use the same major*1000000 + minor*1000 + patch scheme as getSdkVersionToLong,
     * so 1001027 reads as 1.1.27. The result is false until onRegister has stored a version.
     */
    val isSupportSurfaceCamera: Boolean
        get() = (streamVersion ?: 0L) >= 1001027L


    private fun sendPlayParamPacket() {
        // A null version counts as 0, which takes the pre-1.0.15 path whenever displayParam is
        // set.
        val streamVersion: Long = streamVersion ?: 0L
        // 服务端在1.0.15版本之前使用的是不需要在startstream接口中携带参数的逻辑
        // 在1.0.15及以后，要在startstream接口中携带参数，不需要在另外使用setplayparam接口
        if (streamVersion < 1000015 && displayParam != null) {
            val baseProtocolPacketExt = BaseProtocolPacketExt("setPlayParams").apply {
                this.params = displayParam
            }
            pushPacket(baseProtocolPacketExt)
        }
    }

    /**
     * Encodes the fixed SDK version string as major*1000000 + minor*1000 + patch. For "3.0.814"
     * that is 3*1000000 + 0*1000 + 814 = 3000814, which goes into the register packet.
     */
    private fun getSdkVersionToLong(): Long {
        val version = "3.0.814"
        val arr = version.split(".")
        var versionLong = 0L
        if (arr.isNotEmpty()) {
            versionLong += arr[0].toLong() * 1000000
        }
        if (arr.size > 1) {
            versionLong += arr[1].toLong() * 1000
        }
        if (arr.size > 2) {
            versionLong += arr[2].toLong()
        }
        return versionLong
    }

    /**
     * Runs after a packet has been sent. The order matters for sendCandidate: the phase timing and
     * first-frame state are reset and the callback fires before the stored client config is
     * pushed.
     */
    override fun afterSend(packet: BaseProtocolPacket) {
        val cmdCode = packet.cmdCode
        when (cmdCode) {
            "stopStream" -> {
                // Releases stopStream's bounded wait. If no stop is in progress the latch is null
                // and nothing happens.
                stopDownLatch?.countDown()
            }
            "onSendSdp" -> {
                timing?.endTimeSDP = System.currentTimeMillis()
            }
            "sendCandidate" -> {
                timing?.endTimeCandidate = System.currentTimeMillis()
                resetFirstFrameState()
                handleCallback(500003, "")
                clientConfigItem?.let {
                    val packet = DataProtocolPacket()
                    packet.setData(it)
                    // This packet goes out only when sendSyncConfig has stored a config
                    // beforehand.
                    pushPacket(packet)
                }
            }
            else -> {

            }
        }
    }

    override fun onConnectSuccess() {
        timing?.endTimeWebsocket = System.currentTimeMillis()
        handleCallback(500000, "{\"time\":${System.currentTimeMillis()}}")
    }

    /**
     * The base class handles the frame first, then the text goes through the cmdCode dispatch
     * below.
     */
    @Throws(IOException::class, JSONException::class)
    override fun onMessage(webSocket: okhttp3.WebSocket, text: String) {
        super.onMessage(webSocket, text)
        onMessageResp(text)
    }

    /**
     * Empty text and text that fails to parse as JSON are dropped, the latter with a log line. A
     * missing or unrecognised cmdCode falls through to the final branch and is only logged.
     */
    @Throws(IOException::class, JSONException::class)
    fun onMessageResp(text: String) {
        if (text.isNotEmpty()) {

            val jsonResult = runCatching { JSONObject(text) }
            if (jsonResult.isFailure) {
                Log.e(TAG, "JSON parser error:${jsonResult.exceptionOrNull()}")
                return
            }
            val json = jsonResult.getOrNull()
            if (null != json) {
                when (json.optString("cmdCode")) {
                    "onRegister" -> {
                        // A register reply of any kind cancels the 10 s register timer armed in
                        // beforeSend.
                        removeTimeoutTask(TIMEOUT_TASK_REGISTER)
                        timing?.endTimeRegister = System.currentTimeMillis()
                        // optInt returns 0 when errCode is missing, so a reply without errCode is
                        // treated as success.
                        val errCode = json.optInt("errCode")
                        val errorMsg = json.optString("errorMsg")
                        if (errCode == 0) {
                            handleCallback(
                                500012, JSONObject().apply {
                                    put("data", json)
                                }.toString()
                            )

                            handleCallback(500002, "")

                            // These two values must be stored before the version checks below and
                            // before any sendSdp reply, which reads sdpCompress.
                            sdpCompress = json.optInt("sdpCompress")

                            streamVersion = json.optLong("version", 0)

                            val banStart = json.optInt("banStart")
                            if (banStart == 0) {
                                // On old servers setPlayParams is pushed before startStream so the
                                // display settings reach them first. Pushing startStream also arms
                                // the SDP and candidate timers in beforeSend.
                                sendPlayParamPacket()
                                // 这里的banStart表示是否可以正常去起流，0表示可以正常起流
                                val baseProtocolPacketExt = BaseProtocolPacketExt("startStream").apply {
                                    this.params = displayParam
                                }
                                pushPacket(baseProtocolPacketExt)
                            } else {
                                Log.w(TAG, "waiting for pullLicense.")
                                // 等待服务端下发“pullLicense”后再起流
                                createTimeoutTask(TIMEOUT_TASK_PULL_LICENSE, PULL_LICENSE_TIMEOUT) {
                                    handleCallback(502008, "")
                                }
                            }
                            Log.i(TAG, "Stream version:$streamVersion ")
                            // 1.0.6 及之后支持DataChannel 传输
                            if ((streamVersion ?: 0L) >= 1000006L) {
                                Log.i(TAG, "use DataChannel..")
                                openDataChannel()
                            } else {
                                Log.i(TAG, "use websocket..")
                            }

                            // The same code, 502010, is also used by onSyncConfig with a payload.
                            // Here it is sent with an empty payload.
                            if ((streamVersion ?: 0L) < 1001006L
                                && clientConfigItem != null
                            ) {
                                Log.w(TAG, "stream version not support local input method..")
                                handleCallback(502010, "")
                            } else {
                                Log.i(TAG, "stream version support local input method..")
                            }

                            if ((streamVersion ?: 0L) < 1001027L) {
                                Log.i(TAG, "stream 版本不支持 NV12_AND, 摄像头回退 NV21 老链路")
                            } else {
                                Log.i(TAG, "stream 支持摄像头 Surface 直通(NV12_AND)")
                            }
                        } else if (errCode == 10102) {
                            handleCallback(errCode, errorMsg)
                        } else {
                            val ret = JSONObject().apply {
                                put("errCode", errCode)
                                put("errorMsg", errorMsg)
                            }.toString()
                            handleCallback(502001, ret)
                        }
                    }

                    "onPing" -> {
                        // RTT is this reply's arrival time minus prePingTime from the base class.
                        // A ping sent at 1000 and answered at 1040 logs 40ms. The stored time is
                        // also what the token-expiry checks measure against.
                        preOnPingTime = System.currentTimeMillis()
                        val preTime = preOnPingTime
                        val prePingTime = prePingTime
                        if (null != preTime && null != prePingTime) {
                            val rrt = preTime - prePingTime
                            android.util.Log.i(TAG, ("WS RTT:${rrt}ms"))
                        }

                        // ping响应处理
                        execPingTask()
                    }

                    "pullLicense" -> {
                        removeTimeoutTask(TIMEOUT_TASK_PULL_LICENSE)
                        // isStop is set by stopStream, so a license that arrives after the user
                        // stopped does not start the stream.
                        if (!isStop.get()) {
                            sendPlayParamPacket()
                            val baseProtocolPacketExt = BaseProtocolPacketExt("startStream").apply {
                                this.params = displayParam
                            }
                            pushPacket(baseProtocolPacketExt)
                        } else {
                            Log.w(TAG, "stopStream, ignore pullLicense.")
                        }
                    }

                    "onSetPlayParams" -> {
                        val errCode = json.optInt("errCode")
                        @Suppress("UNUSED_VARIABLE")
                        val errorMsg = json.optString("errorMsg")
                        if (errCode == 0) {
                            handleCallback(
                                500005, JSONObject().apply {
                                    put("data", json)
                                }.toString()
                            )
                        } else {
                            Log.e(TAG, ("set display fail!"))
                        }
                    }

                    "sendSdp" -> {
                        // When sdpCompress is 1, the SDP field is Base64 text that wraps
                        // zlib-deflated UTF-8. It is decoded, then inflated, and the plain SDP
                        // goes to createAnswer. Only the Base64 step sits inside runCatching; an
                        // error while inflating escapes as the IOException the method declares.
                        removeTimeoutTask(TIMEOUT_TASK_SDP)
                        val sdp = json.optString("sdp")
                        if (sdp.isNotEmpty()) {
                            if (sdpCompress == 1) {
                                val decodeResult = runCatching { Base64.decode(sdp, Base64.DEFAULT) }
                                if (decodeResult.isSuccess) {
                                    decodeResult.getOrNull()?.let { decodeBytes ->
                                        val sdpStr = InflaterInputStream(decodeBytes.inputStream()).use { input ->
                                            ByteArrayOutputStream().use { output ->
                                                input.copyTo(output)
                                                String(output.toByteArray(), Charsets.UTF_8)
                                            }
                                        }
                                        // The SDP is logged one line at a time by splitting on
                                        // CRLF, the separator SDP uses.
                                        sdpStr.split("\r\n").forEach {
                                            Log.i(TAG, it)
                                        }
                                        createAnswer(sdpStr)
                                    }
                                } else {
                                    Log.e(TAG, "unzip sdp fail!")
                                }
                            } else {
                                createAnswer(sdp)
                            }
                        } else {
                            Log.e(TAG, "SDP is empty!")
                        }
                    }

                    "sendCandidate" -> {
                        // The first candidate reply clears the candidate timer armed by
                        // startStream. The raw candidate string is handed on unparsed.
                        removeTimeoutTask(TIMEOUT_TASK_CANDIDATE)
                        val candidate = json.optString("candidate")
                        onWebrtcCandidate(candidate)
                    }

                    "onSyncConfig" -> {
                        val data = json.optJSONObject("data")
                        if (null != data) {
                            val type = data.optString("type")
                            // Only the clientInputMethod type is forwarded, with the whole data
                            // object as payload.
                            if (type == "clientInputMethod") {
                                handleCallback(
                                    502010,
                                    data.toString()
                                )
                            } else {
                                Log.e(TAG, "unknown onSyncConfig type:$text")
                            }
                        }
                    }

                    "systemEvent" -> {
                        val data = json.optJSONObject("data")
                        if (null != data) {
                            val opType = data.optString("opType")
                            val resultCode = data.optInt("resultCode")
                            // Each opType is acted on only when resultCode is 0. A known opType
                            // with a non-zero result falls into the unknown branch and is logged.
                            // The opType strings must match the server's exactly as written.
                            if (opType == "clipboardChanaged" && resultCode == 0) {
                                val clipData = data.optString("clipData")
                                if (clipData.isNotEmpty()) {
                                    Log.i(TAG, ("Place on system clipboard:$clipData"))
                                    handleCallback(
                                        500018, data.toString()
                                    )
                                }
                            } else if (opType == "lightsBrightness" && resultCode == 0) {
                                val brightness = data.optInt("brightness")
                                Log.i(TAG, ("光线变化:$brightness"))
                                // The brightness value is published to WebRtcStatsSummary and is
                                // not sent through handleCallback.
                                WebRtcStatsSummary.brightness.postValue(brightness)
                            } else if (opType == "inputFocus" && resultCode == 0) {
                                handleCallback(
                                    500019, data.toString()
                                )
                            } else {
                                Log.e(TAG, "unknown opType:$text")
                            }

                        }
                    }

                    "stopAV" -> {
                        // Mode 1 selects 500007 and every other mode, including a missing one (0),
                        // selects 500013. startAV below follows the same rule with 500006 and
                        // 500008.
                        val mode = json.optInt("mode")
                        handleCallback(
                            if (mode == 1) 500007 else 500013,
                            JSONObject().apply {
                                put("data", json)
                            }.toString()
                        )
                    }

                    "startAV" -> {
                        val mode = json.optInt("mode")
                        handleCallback(
                            if (mode == 1) 500006 else 500008,
                            JSONObject().apply {
                                put("data", json)
                            }.toString()
                        )
                    }

                    "startSensors" -> {
                        val type = json.optInt("type")
                        handleCallback(
                            500009,
                            JSONObject().apply {
                                put("data", JSONObject().apply {
                                    put("type", type)
                                })
                            }.toString()
                        )
                    }

                    "endSensors" -> {
                        val type = json.optInt("type")
                        // Starting a sensor is left to the callback receiver, while stopping one
                        // is done here directly.
                        SensorUtil.stopSensor(type)
                    }

                    "permissionStatus" -> {
                        handleCallback(
                            500010,
                            JSONObject().apply {
                                put("data", json)
                            }.toString()
                        )
                    }

                    "onError" -> {
                        // The server's own errCode becomes the callback code, so server error
                        // numbers reach the listener unchanged.
                        val errCode = json.optInt("errCode")
                        val errorMsg = json.optString("errorMsg")
                        handleCallback(errCode, errorMsg)
                    }
                    else -> {
                        Log.e(TAG, "unknown cmd:$text")
                    }
                }
            }
        }
    }

    @Throws(IOException::class)
    override fun onMessage(webSocket: okhttp3.WebSocket, bytes: ByteString) {
        super.onMessage(webSocket, bytes)
        val data = bytes.toByteArray()
        // Binary frames bypass the JSON dispatch and go straight to postBinaryFromNative as raw
        // bytes.
        postBinaryFromNative(data)
    }

    /**
     * 通过WebSocket发送SDP
     */
    fun sendWebrtcSdp(sdp: String) {
        val sendSdp = SdpPacket()
        sendSdp.sdp = sdp
        pushPacket(sendSdp)
    }

    fun sendWebrtcCandidate(sdpMid: String, sdpMLineIndex: Int, candidate: String) {
        val packet = ICEPacket()
        packet.candidate = Candidate(candidate, sdpMLineIndex, sdpMid)
        pushPacket(packet)
    }

    /**
     * Runs just before a packet is sent and always returns it unchanged. Its only job is to arm
     * timers for the commands that expect replies.
     */
    override fun beforeSend(packet: BaseProtocolPacket): BaseProtocolPacket? {
        when (packet.cmdCode) {
            "register" -> {
                // Cleared by onRegister; otherwise it reports 502004 after 10000 ms.
                createTimeoutTask(TIMEOUT_TASK_REGISTER, REGISTER_TIMEOUT) {
                    handleCallback(502004, "")
                }
            }
            "startStream" -> {
                // Both timers start just before startStream is sent. Each fires after 10 seconds unless a
                // sendSdp or sendCandidate message clears it first.
                createTimeoutTask(TIMEOUT_TASK_SDP, SDP_TIMEOUT) {
                    handleCallback(502005, "")
                }
                createTimeoutTask(TIMEOUT_TASK_CANDIDATE, CANDIDATE_TIMEOUT) {
                    handleCallback(502006, "")
                }
            }
        }
        return packet
    }

    /**
     * Every open, including one after reconnect, re-registers, but not when the last onPing is
     * older than TOKEN_EXPIRE_TIME. For example, a ping at 0 and an open at 200000 ms is past
     * 180000, so the code reports 10102 and skips registering. Clearing preOnPingTime makes the
     * next open register without the check.
     */
    override fun onOpen(webSocket: okhttp3.WebSocket, response: Response) {
        super.onOpen(webSocket, response)
        Log.i(TAG, "after onOpen, start register.")
        val packet = registerPacket
        if (packet != null) {
            preOnPingTime?.let { pre ->
                if (System.currentTimeMillis() - pre > TOKEN_EXPIRE_TIME) {
                    Log.i(TAG, "before send register, No onPing for more than 3 minutes....")
                    handleCallback(10102, "")
                    // 避免重复回调 token无效
                    preOnPingTime = null
                    return
                }
            }
            // The stored packet is reused, so its sessionId is cleared before each send.
            packet.sessionId = null
            pushPacket(packet)
        } else {
            Log.e(TAG, "registerPacket is null!")
        }
    }

    override fun connectFail(code: Int) {
        handleCallback(code, "remote server disconnect")
    }

    override fun connectTimeout() {
        handleCallback(
            502003,
            "retryConnectFail"
        )
    }

    override fun onRetryConnectSuccess() {
        handleCallback(
            500015,
            "retryConnectSuccess"
        )
    }

    override fun retryConnectFail() {
        handleCallback(
            502002,
            "retryConnectFail"
        )
    }

    /**
     * Nothing is sent here. It only stores the URL and the register packet that onOpen sends after
     * startPlay connects, so it must run before startPlay.
     */
    fun sendAuthMsg(params: LoginAuthParams) {
        val sb = StringBuilder()
        sb.append(params.protocol)
        sb.append("://")
        sb.append(params.gateWay)
        sb.append(":")
        sb.append(params.port)
        serverUrl = sb.toString()

        registerPacket = RegisterPacket().apply {
            this.userId = params.userId
            this.insId = params.insId
            this.token = params.token
            this.noOpsTime = params.noOpsTime
            this.version = getSdkVersionToLong()
            this.extraParams = params.extraParams
        }
    }

    fun sendPermissionStatus(status: Int) {
        val packet = PermissionStatusPacket().apply {
            this.status = status
        }
        pushPacket(packet)
    }

    /**
     * The param string is attached as-is to a command named by the caller.
     */
    fun sendJson(cmd: String, param: String? = null) {
        pushPacket(BaseProtocolPacketExt(cmd).apply {
            this.params = param
        })
    }

    fun sendOnStopAV(mode: Int) {
        val packet = OnStopAVPacket().apply {
            this.mode = mode
        }
        pushPacket(packet)
    }

    /**
     * Only stores the config. It is sent later from afterSend once the candidate has gone out.
     */
    fun sendSyncConfig(clientConfigItem: ClientConfigItem) {
        this.clientConfigItem = clientConfigItem
    }

    /**
     * Uses the same 180000 ms token check as onOpen, reporting 10102 once and abandoning the
     * reconnect. Otherwise it records the retry count, reports it with 500001, clears the session
     * id and reconnects through startPlay.
     */
    override fun reconnect() {
        preOnPingTime?.let { preTime ->
            if ((System.currentTimeMillis() - preTime) > TOKEN_EXPIRE_TIME) {
                Log.i(TAG, " No onPing for more than 3 minutes....")
                handleCallback(10102, "")
                preOnPingTime = null
                // 避免重复回调 token无效
                return
            }
        }
        timing?.reconnectionsWebsocket = retryConnectCount

        Log.i(TAG, "reconnect.... pre ping time:$prePingTime")
        handleCallback(
            500001,
            "{\"time\":${System.currentTimeMillis()}, \"count\":$retryConnectCount}"
        )
        sessionId = null
        startPlay()
    }

    /**
     * The resolution level and audio flag are copied straight from PlayParams.
     */
    fun setDisplayMsg(playParams: PlayParams) {
        val displayParam = DisplayParam()
        displayParam.resolutionLevel = playParams.resolutionLevel
        displayParam.playAudio = playParams.playAudio
        // 2 代表h264，10代表h265
        displayParam.enctype = if (playParams.h265) 10 else 2
        this.displayParam = displayParam
    }

    fun sendText(type: Int, str: String, paster: Boolean) {
        // Only type 0 is handled; it is sent as a clipboard_copy system event whose paste flag
        // comes from paster.
        if (type != 0) {
            Log.e(TAG, "not support sendText type:$type")
        } else {
            val sendTextPacket = SystemEventPacket()
            val systemEventData = SystemEventData()
            systemEventData.opType = "clipboard_copy"
            systemEventData.text = str
            systemEventData.paste = paster
            sendTextPacket.data = systemEventData
            pushPacket(sendTextPacket)
        }
    }


    open fun startPlay() {
        Log.i(TAG, "start play url:$serverUrl")
        // run is inline, so the return below leaves startPlay itself and skips the connect. Inside
        // the block, this is the URL.
        serverUrl.run {
            if (this.isNullOrEmpty()) {
                Log.e(TAG, "serverUrl is null")
                return
            }
            // Created only when absent, so reconnects through this method keep the original start
            // time.
            if (null == timing) {
                timing = ControlPhaseTiming().apply {
                    this.startTimeWebsocket = System.currentTimeMillis()
                }
            }
            createConnect(this)
        }
    }

    /**
     * isStop is set first, so a pullLicense that arrives later is ignored. When connected,
     * stopStream and closeChannel are queued, and the thread blocks up to 5 s until afterSend
     * counts the latch down. A timeout just continues. The connection is then destroyed in every
     * case, connected or not.
     */
    fun stopStream() {
        Log.i(TAG, "stopStream ${sessionId}, change isStop = true")
        isStop.set(true)
        if (isConnected.get()) {
            stopDownLatch = CountDownLatch(1)
            pushPacket(BaseProtocolPacket("stopStream"))
            pushPacket(BaseProtocolPacket("closeChannel"))
            try {
                stopDownLatch!!.await(5, TimeUnit.SECONDS)
                Log.i(TAG, "after send stopStream")
            } catch (e: InterruptedException) {
                Log.e(TAG, "stopStream await error:$e")
            }
        }
        destroyConnect()
    }
}
