/*
 * Implements CPhoneControlInstance as a facade over one DataSourceWebrtc. Control calls such as
 * text, keys, clipboard, resolution and auth become packets or direct calls on that data source,
 * and local audio, camera and sensor capture is wrapped and pushed back through it. Each capture
 * starts only when the request's reason equals REASON_AGREE. Audio, picture and video payloads
 * carry a 32-byte big-endian header ahead of the data. Business codes from handleCallback are
 * dispatched on the main thread: some shut local capture down, and the rest go to the weakly held
 * CPhoneControlCallBack. stopPlay tears everything down under the shared lock and nulls
 * dataSource, after which every dataSource?. call does nothing.
 */
package com.sdk.cphone.coresdk

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import android.view.SurfaceView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.sdk.cphone.coresdk.enums.DataMediaType
import com.sdk.cphone.coresdk.enums.ResolutionLevel
import com.sdk.cphone.coresdk.enums.ScanCode
import com.sdk.cphone.coresdk.enums.TextSendType
import com.sdk.cphone.coresdk.enums.YuvType
import com.sdk.cphone.media.CameraController
import com.sdk.cphone.media.audio.AudioRecordEncoder
import com.sdk.cphone.media.camera2.Camera2Helper
import com.sdk.cphone.media.camerax.CameraHelper
import com.sdk.cphone.media.utils.LatencyStats
import com.sdk.cphone.media.vo.AvRecordParam
import com.sdk.cphone.play.DataSourceWebrtc
import com.sdk.cphone.ws.packet.ResolutionPacket
import com.sdk.cphone.ws.packet.SystemEventPacket
import com.sdk.cphone.ws.vo.ClarityLevel
import com.sdk.cphone.ws.vo.ClientConfigItem
import com.sdk.cphone.ws.vo.SystemEventData
import com.tencent.mars.xlog.Log
import java.io.Closeable
import java.lang.ref.WeakReference
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * callBackRef may itself be null. In that case no business code reaches a callback, but the
 * capture shutdown branches of handleCallback still run.
 */
class CPhoneControlInstanceImpl constructor(
    private val callBackRef: WeakReference<CPhoneControlCallBack>?
) :
    CPhoneControlInstance {
    companion object {
        /**
         * startAudioTrans, startSensorTrans and startVideoTrans compare the request reason against
         * this value. A null reason or any other value only reports the reply and starts no
         * capture.
         */
        private val REASON_AGREE = 0
        private val TAG = "CPhoneControlInstance"
    }

    /**
     * Serializes startPlay, stopPlay and startVideoTrans, so a camera start cannot interleave with
     * teardown. All other methods run without it.
     */
    private val lock = ReentrantLock()
    /**
     * handleCallback posts through this main-looper handler, so callback methods and the shutdown
     * branches run on the UI thread whatever thread delivered the code.
     */
    private val handle = Handler(Looper.getMainLooper())
    /**
     * Closed in stopPlay. Only the StreamChannel created in onBinaryCallBack is ever added.
     */
    private val closeResource = mutableListOf<Closeable>()
    
    // 协程作用域，用于异步发送传感器和视频数据
    private val sendScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    
    /**
     * Holds the Camera2Helper or CameraHelper chosen in startVideoTrans, and is null when no
     * camera runs. It is replaced on each agreed start and cleared by code 500013 and by stopPlay.
     */
    private var cameraHelper: CameraController? = null

    /** 传输方式：true=DataChannel，false=WebSocket */
    private var cameraUseDataChannel = false
    
    // 复用的视频帧头缓冲区
    private val headerBytes = ByteArray(32)
    /**
     * Wraps headerBytes, so each put in the frame callback writes straight into the array that is
     * then copied ahead of the frame. Four ints, one long and two ints fill exactly 32 bytes.
     */
    private val headerBuffer = ByteBuffer.wrap(headerBytes).order(ByteOrder.BIG_ENDIAN)

    //数据源  webrtc导流
    private var dataSource: DataSourceWebrtc? = DataSourceWebrtc(this)

    //播放流参数
    private var playParams: PlayParams? = null

    //接收云端帧流数据
    private lateinit var streamChannel: StreamChannel

    /**
     * Wall-clock milliseconds of the last 10100, 10104 or 10107 code. A 502009 that arrives within
     * 3000 ms of it is swallowed.
     */
    private var preOnErrorTime = 0L
    /**
     * Non-null while microphone capture runs. It is created in startAudioTrans and nulled by code
     * 500007 and by stopPlay.
     */
    private var audioRecordEncoder: AudioRecordEncoder? = null

    /**
     * 设置播放参数
     * @param params 播放参数
     */
    override fun setPlayParams(params: PlayParams) {
        // Kept so setResolutionLevel can update resolutionLevel on the same object later. stopPlay
        // resets it to null.
        this.playParams = params
        // 设置PlayParams 参数
        dataSource?.setDisplayMsg(params)
    }

    override fun handleCallback(code: Int, obj: String) {
        // The callback is held only weakly. Once it has been collected, only the microphone,
        // camera and sensor shutdown branches below still run.
        val callBack = callBackRef?.get()
            // 在主线程分发业务码
            handle.post {
                Log.i(TAG, "业务码:$code, 参数:$obj")
                // 500007, 500013 and 500014 are handled locally and are not forwarded even when
                // the callback is alive. The ranges below are half-open: 500000–500004 go to
                // onConnect and 500005–500018 go to onFunction.
                when (code) {
                    500007 -> {
                        Log.i(TAG, "${code}关闭麦克风..")
                        // This only logs. The stop and sendOnStopAV(1) below still run, so the
                        // audio stop is reported even when nothing was recording.
                        if (audioRecordEncoder == null) {
                            Log.i(TAG, "当前麦克风未开启,无需关闭")
                        }
                        audioRecordEncoder?.stop()
                        audioRecordEncoder = null
                        dataSource?.sendOnStopAV(1)
                    }

                    500013 -> {
                        Log.i(TAG, "${code}关闭相机..")
                        // This only logs; the null-safe stopCamera below is a no-op in that case.
                        if (cameraHelper == null) {
                            Log.i(TAG, "当前相机未开启,无需关闭")
                        }
                        cameraHelper?.stopCamera()
                        cameraHelper = null
                    }

                    // obj must be JSON with data.type. A malformed payload throws JSONException
                    // inside the posted runnable.
                    500014 -> stopSensor(obj)

                    else -> if (callBack != null) when (code) {
                    in 500000 until 500005 -> callBack.onConnect(code, obj)

                    in 500005 until 500019 -> callBack.onFunction(code, obj)

                    // The time is stamped before forwarding so the 502009 check below can suppress
                    // a follow-up disconnect.
                    10100 -> {
                        preOnErrorTime = System.currentTimeMillis()
                        callBack.onFunction(code, obj)
                    }

                    10101 -> callBack.onFunction(code, obj)

                    502001 -> {
                        // The real error travels inside obj, so the JSON errCode and errorMsg are
                        // forwarded instead of 502001 itself. A missing key throws JSONException.
                        val jsonObject = JSONObject(obj)
                        val errCode = jsonObject.getInt("errCode")
                        val errorMsg = jsonObject.getString("errorMsg")
                        callBack.onError(errCode, errorMsg)
                    }

                    in 502002 until 502009 -> callBack.onError(code, obj)

                    10102 -> callBack.onFunction(code, obj)

                    10104 -> {
                        preOnErrorTime = System.currentTimeMillis()
                        callBack.onError(code, obj)
                    }

                    10105, 10106, 502010 -> callBack.onError(code, obj)

                    502009 -> {
                        // Example: 10104 at t=10000 ms and 502009 at t=12000 gives a gap of 2000 ≤
                        // 3000, so the code is only logged. At t=13500 the gap is 3500 and onError
                        // fires. Because of abs, the code also fires when the clock has moved back
                        // by more than 3 s.
                        if (abs(System.currentTimeMillis() - preOnErrorTime) > 3000L) {
                            callBack.onError(code, obj)
                        } else {
                            Log.i(TAG, "已下发踢人业务码,忽略远程链接断开业务码:$code")
                        }
                    }

                    else -> when (code) {
                        // This branch is reached only by codes the cases above do not match. 10103
                        // goes to onError, 10107 stamps preOnErrorTime and goes to onFunction, and
                        // any unlisted code goes to onFunction.
                        10100 -> {
                            preOnErrorTime = System.currentTimeMillis()
                            callBack.onFunction(code, obj)
                        }

                        10101 -> callBack.onFunction(code, obj)
                        10102 -> callBack.onError(code, obj)
                        10103 -> callBack.onError(code, obj)
                        10104 -> {
                            preOnErrorTime = System.currentTimeMillis()
                            callBack.onError(code, obj)
                        }

                        10105 -> callBack.onError(code, obj)
                        10106 -> callBack.onError(code, obj)
                        10107 -> {
                            preOnErrorTime = System.currentTimeMillis()
                            callBack.onFunction(code, obj)
                        }

                        else -> callBack.onFunction(code, obj)
                    }
                }
            }
        }
    }

    override fun inputText(text: String) {
        val packet = SystemEventPacket()
        val data = SystemEventData()
        // Sent as a commit_text system event with paste enabled. The text is neither split nor
        // checked, so empty text is still sent.
        data.opType = "commit_text"
        data.text = text
        data.paste = true
        packet.data = data
        dataSource?.pushPacket(packet)
    }

    override fun sendPictureToCamera(type: Int, width: Int, height: Int, duration: Int, data: ByteArray) {
        Log.i(
            TAG,
            "sendPictureToCamera: type:$type, width:$width, height:$height, duration:$duration,dataSize:${data.size}"
        )
        // Header layout: PICTURE code, type, width, height, timestamp, duration, then a zero int.
        // Six ints plus one long fill the 32 bytes exactly.
        val sendBuffer = ByteBuffer.allocate(32).order(ByteOrder.BIG_ENDIAN)
        sendBuffer.putInt(DataMediaType.PICTURE.code)
        sendBuffer.putInt(type)
        sendBuffer.putInt(width)
        sendBuffer.putInt(height)
        // The millisecond clock is scaled by 1000, giving microsecond units with only millisecond
        // resolution; for example, 1700 ms becomes 1700000.
        sendBuffer.putLong(System.currentTimeMillis() * 1000)
        sendBuffer.putInt(duration)
        sendBuffer.putInt(0)
        val headerByteArray = sendBuffer.array()
        // The header precedes the raw image bytes, so a 100-byte image yields a 132-byte packet.
        val packageData = ByteArray(headerByteArray.size + data.size)
        System.arraycopy(headerByteArray, 0, packageData, 0, headerByteArray.size)
        System.arraycopy(data, 0, packageData, headerByteArray.size, data.size)
        dataSource?.pushPacket(packageData)
    }

    override fun startAudioTrans(reason: Int?, params: String) {
        android.util.Log.i(TAG, "录音参数:$params")

        // The reply is reported for every reason, including null or a refusal; only REASON_AGREE
        // starts capture below. Type 1 is audio, matching sendOnStopAV(1) in handleCallback.
        dataSource?.onStartAV(1, reason)
        if (reason == REASON_AGREE) {
            // An existing encoder is kept and the new params are ignored, but start() is still
            // called on it again.
            if (audioRecordEncoder == null) {
                val av = getAvRecordParam(params)
                // Runs once per encoded chunk. Each chunk gets the AAC code, channel, sampleRate,
                // sampleWidth, a timestamp and two zero ints, then the encoded bytes. dataSource
                // is read on every chunk, so once it is null nothing is pushed.
                audioRecordEncoder =
                    AudioRecordEncoder(av) { channel, sampleRate, sampleWidth, encodedData ->
                        val sendBuffer =
                            ByteBuffer.allocate(32).order(ByteOrder.BIG_ENDIAN)
                        sendBuffer.putInt(DataMediaType.AAC.code)
                        sendBuffer.putInt(channel)
                        sendBuffer.putInt(sampleRate)
                        sendBuffer.putInt(sampleWidth)
                        sendBuffer.putLong(System.currentTimeMillis() * 1000)
                        sendBuffer.putInt(0)
                        sendBuffer.putInt(0)
                        val headerByteArray = sendBuffer.array()
                        val packageData = ByteArray(headerByteArray.size + encodedData.size)
                        System.arraycopy(
                            headerByteArray,
                            0,
                            packageData,
                            0,
                            headerByteArray.size
                        )
                        System.arraycopy(
                            encodedData,
                            0,
                            packageData,
                            headerByteArray.size,
                            encodedData.size
                        )
                        dataSource?.pushPacket(packageData)
                    }
            }

            audioRecordEncoder?.start()
        }

    }

    override fun stopPlay() {
        // Holds the lock, so it waits for an in-flight startVideoTrans or startPlay to finish.
        lock.withLock {
            try {
                android.util.Log.i(TAG, "stopPlay....")
                
                // 停止相机
                cameraHelper?.stopCamera()
                cameraHelper = null
                
                // 取消发送协程
                sendScope.cancel()

                // Closes the StreamChannel if onBinaryCallBack created one.
                closeResource.forEach {
                    it.close()
                }
                SensorUtil.stopAll()
                audioRecordEncoder?.stop()
                audioRecordEncoder = null
                playParams = null
                dataSource?.stopWebrtcClient()
                dataSource = null
                android.util.Log.i(TAG, "stopPlay 完成")

            } catch (e: Exception) {
                android.util.Log.e(TAG, "stopPlay error:$e")
            }

        }
    }

    override fun shake(context: Context) {
        android.util.Log.i(TAG, "开始发送摇一摇数据..")
        // Uses its own scope rather than sendScope, so stopPlay does not cancel it. Once
        // dataSource is null, the remaining sends are no-ops.
        CoroutineScope(Dispatchers.IO).launch {
            val mockData = arrayOf(
                arrayOf(0.5, -0.8, 4.1),
                arrayOf(1.2, 7.1, 7.0),
                arrayOf(1.5, 6.7, 6.2),
                arrayOf(1.3, 6.7, 5.7),
                arrayOf(1.1, 7.5, 7.2),
                arrayOf(0.5, 6.8, 6.9),
                arrayOf(0.0, 6.9, 7.2),
                arrayOf(0.5, -0.8, 4.1),
                arrayOf(1.2, 7.1, 7.0),
                arrayOf(1.5, 6.7, 6.2),
                arrayOf(1.3, 6.7, 5.7),
                arrayOf(1.1, 7.5, 7.2),
                arrayOf(0.5, 6.8, 6.9),
                arrayOf(0.0, 6.9, 7.2),
                arrayOf(0.5, -0.8, 4.1),
                arrayOf(1.2, 7.1, 7.0),
                arrayOf(1.5, 6.7, 6.2),
                arrayOf(1.3, 6.7, 5.7),
                arrayOf(1.1, 7.5, 7.2),
                arrayOf(0.5, 6.8, 6.9),
                arrayOf(0.0, 6.9, 7.2)
            )
            // Each value is truncated toward zero before sending: 0.5 becomes 0, -0.8 becomes 0
            // and 7.5 becomes 7. 21 samples with 250 ms after each take about 5.25 s, all sent as
            // sensor type 0 with a per-sample timestamp.
            mockData.forEach { item ->
                dataSource?.sendSensor(
                    0,
                    item[0].toInt().toFloat(),
                    item[1].toInt().toFloat(),
                    item[2].toInt().toFloat(),
                    System.currentTimeMillis() * 1000
                )
                delay(250L)
            }
            android.util.Log.i(TAG, "发送摇一摇数据完成..")
        }
    }

    /**
     * Expects a JSON object of the form {"data":{"type":n}}. A missing key throws JSONException.
     */
    private fun stopSensor(params: String) {
        android.util.Log.i(TAG, "关闭传感器:$params")
        // 停止传感器
        val jsonObject = JSONObject(params)
        val dataObj = jsonObject.getJSONObject("data")
        val type = dataObj.getInt("type")
        SensorUtil.stopSensor(type)
    }

    override fun onBinaryCallBack(data: ByteArray) {
        // Payloads of 16 bytes or fewer are logged and dropped; 17 bytes or more go to the stream
        // channel.
        if (data.size > 16) {
            // The channel is created once, on the first accepted payload. It is bound to the
            // current dataSource and registered so stopPlay closes it.
            if (!::streamChannel.isInitialized) {
                dataSource?.let {
                    streamChannel = StreamChannel(it)
                    closeResource.add(streamChannel)
                }
            }
            streamChannel.handlerStream(data)
        } else {
            Log.w(TAG, "数据长度错误${data.size}")
        }

    }

    override fun sendKeyEvent(scanCode: ScanCode) {
        // Sends action 1 and then action 0 for the same key, so one call produces a full press and
        // release.
        Log.i(TAG, "发送按键 ${scanCode.key}")
        // 下按
        dataSource?.sendKeyEvent(1, scanCode.key)
        // 弹起
        dataSource?.sendKeyEvent(0, scanCode.key)
    }

    override fun bindSurface(surfaceView: SurfaceView) {
        // The surface is attached before preControl is called.
        dataSource?.setSurface(surfaceView)
        dataSource?.preControl()
    }

    override fun pasteToCloud(text: String, paster: Boolean) {
        Log.i(TAG, "发送文本到云端 $text")
        // The CLIPBOARD ordinal is used as the type value, so reordering TextSendType changes what
        // is sent.
        dataSource?.sendText(TextSendType.CLIPBOARD.ordinal, text, paster)
    }

    override fun login2Cloud(params: LoginAuthParams) {
        // Uses !!, so after stopPlay has cleared dataSource this throws NullPointerException
        // instead of doing nothing.
        dataSource!!.sendAuthMsg(params)
    }

    override fun setResolutionLevel(level: ResolutionLevel) {
        // Requires an earlier setPlayParams. Once stopPlay has cleared playParams, the change is
        // refused and nothing is sent.
        if (playParams == null) {
            Log.i(TAG, "播放参数错误, 更改分辨率级别失败")
            return
        }
        Log.i(TAG, "更改分辨率级别: ${level.level}")
        // The local params are updated before the packet is pushed, so they hold the new level
        // whatever the push does.
        playParams!!.resolutionLevel = level.level
        val packet = ResolutionPacket()
        packet.params = ClarityLevel(level.level)
        dataSource?.pushPacket(packet)
    }

    override fun startPlay() {
        android.util.Log.i(TAG, "startPlay...")
        lock.withLock {
            // Runs under the lock, so it cannot overlap teardown. After stopPlay it does nothing.
            dataSource?.startPlay()
        }
    }

    override fun sendPermissionStatus(status: Int) {
        dataSource?.sendPermissionStatus(status)
    }

    override fun setAudioEnabled(enable: Boolean) {
        dataSource?.setAudioEnabled(enable)
    }

    override fun setCameraUseDataChannel(useDataChannel: Boolean) {
        // The flag is read as each frame is sent, so a change applies to frames launched
        // afterwards, even during an active camera session.
        cameraUseDataChannel = useDataChannel
        Log.i(TAG, "摄像头发送方式: ${if (useDataChannel) "DataChannel" else "WebSocket"}")
    }

    override fun addUserEventCallback(event: UserEventCallBack) {
        dataSource?.addUserEventCallback(event)
    }

    override fun removeUserEventCallback(event: UserEventCallBack) {
        dataSource?.removeUserEventCallback()
    }

    override fun syncConfig(configValue: Int) {
        val config = ClientConfigItem()
        config.clientInputMethod = configValue
        dataSource?.sendSyncConfig(config)
    }

    override fun startSensorTrans(reason: Int?, context: Context, params: String) {
        android.util.Log.i(TAG, "获取传感器:$params,reason:$reason")
        // params are parsed before the reply is sent. A payload without data.type therefore
        // throws, and no onStartSensor is reported.
        val jsonObject = JSONObject(params)
        val dataObj = jsonObject.getJSONObject("data")
        val type = dataObj.getInt("type")//传感器类型
        dataSource?.onStartSensor(type, reason)
        if (reason == REASON_AGREE) {
            val sensorManager =
                ContextCompat.getSystemService(context, SensorManager::class.java)
            // The manager is stored in SensorUtil. The !! below throws if the service is
            // unavailable.
            SensorUtil.sensorManager = sensorManager
            val sensor = SensorUtil.getSensorType(sensorManager!!, type)
            if (sensor != null) {
                // A sensor already in openSensor keeps its existing listener, so repeated agreed
                // requests do not register twice.
                if (!SensorUtil.openSensor.contains(sensor)) {
                    android.util.Log.i(TAG, "开启传感器[${sensor.type}]监听")
                    val listener = object : SensorEventListener {
                        override fun onSensorChanged(event: SensorEvent?) {
                            if (event != null) {
                                // 快速提取 Float 值
                                val x = if (event.values.isNotEmpty()) event.values[0] else -1.0f
                                val y = if (event.values.size > 1) event.values[1] else -1.0f
                                val z = if (event.values.size > 2) event.values[2] else -1.0f

                                // The timestamp is taken in the sensor callback before the launch,
                                // so it marks event arrival rather than send time; event.timestamp
                                // is not used.
                                val timestamp = System.currentTimeMillis() * 1000
                                // 异步发送传感器数据，不阻塞回调
                                sendScope.launch {
                                    dataSource?.sendSensor(
                                        type,
                                        x,
                                        y,
                                        z,
                                        timestamp
                                    )
                                }
                            }
                        }

                        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
                            android.util.Log.d("SensorListener", "Sensor accuracy changed: $accuracy")
                        }

                    }
                    // The sampling rate is SENSOR_DELAY_NORMAL. The listener is then recorded in
                    // openSensor under this sensor.
                    sensorManager.registerListener(
                        listener,
                        sensor,
                        SensorManager.SENSOR_DELAY_NORMAL
                    )
                    SensorUtil.openSensor[sensor] = listener
                }
            } else {
                android.util.Log.w(TAG, "找不到传感器:$type")
            }
        }

    }

    /**
     * 获取音视频采集参数
     * @param params 原生的json字符串参数
     * @return 音视频采集参数
     */
    private fun getAvRecordParam(params: String): AvRecordParam {
        // Missing keys default as follows: channel, sampleRate and sampleWidth to 0, width and
        // height to null, cameraType to 1, mode to 2 and fps to 30. A missing data object throws
        // JSONException.
        val jsonObject = JSONObject(params)
        val dataObject = jsonObject.getJSONObject("data")
        return AvRecordParam(
            channel = if (dataObject.has("channel")) dataObject.getInt("channel") else 0,
            sampleRate = if (dataObject.has("sampleRate")) dataObject.getInt("sampleRate") else 0,
            sampleWidth = if (dataObject.has("sampleWidth")) dataObject.getInt("sampleWidth") else 0,
            width = if (dataObject.has("width")) dataObject.getInt("width") else null,
            height = if (dataObject.has("height")) dataObject.getInt("height") else null,
            cameraType = if (dataObject.has("cameraType")) dataObject.getInt("cameraType") else 1,
            mode = if (dataObject.has("mode")) dataObject.getInt("mode") else 2,
            fps = if (dataObject.has("fps")) dataObject.getInt("fps") else 30
        )
    }

    override fun startVideoTrans(
        reason: Int?,
        lifecycleOwner: LifecycleOwner,
        context: Context,
        params: String
    ) {
        Log.i(TAG, "startVideoTrans :${params} ")
        try {
            // The lock is taken inside try, and the finally block releases it. It serializes this
            // method with startPlay and stopPlay.
            lock.lock()
            // Type 2 is video. The reply is reported for every reason before the agree check.
            dataSource?.onStartAV(2, reason)
            if (reason == REASON_AGREE) {
                // A running camera is stopped first, so each agreed request starts a fresh session
                // with the new params.
                if (cameraHelper != null) {
                    Log.i(TAG, "相机目前处于开启状态, 先关闭相机..")
                    cameraHelper?.stopCamera()
                    cameraHelper = null
                }

                val avRecordParam = getAvRecordParam(params)
                
                // 根据设备能力选择相机方案：Camera2(NV12_AND) 或 CameraX(NV21)
                val useSurfaceCamera = dataSource?.isSupportSurfaceCamera == true
                // Chosen once per start and captured by the frame callback, so every frame in this
                // session carries the same format code.
                val yuvTypeCode = if (useSurfaceCamera) {
                    YuvType.NV12_AND.code
                } else {
                    YuvType.NV21.code
                }

                Log.i(TAG, "startVideoTrans useSurfaceCamera=$useSurfaceCamera")

                // 统一的帧回调处理
                val onFrameCallBack: (Int, Int, ByteArray) -> Unit = { detectedWidth, detectedHeight, data ->
                    synchronized(headerBuffer) {
                        (headerBuffer as Buffer).clear()
                        // clear() resets the position to 0, so the seven puts rewrite bytes 0–31:
                        // H264 code, format, width, height, timestamp and two zero ints. For
                        // example, a 1000-byte frame becomes a 1032-byte packet.
                        headerBuffer.putInt(DataMediaType.H264.code)
                        headerBuffer.putInt(yuvTypeCode)
                        headerBuffer.putInt(detectedWidth)
                        headerBuffer.putInt(detectedHeight)
                        headerBuffer.putLong(System.currentTimeMillis() * 1000)
                        headerBuffer.putInt(0)
                        headerBuffer.putInt(0)
                    }

                    val finalData = ByteArray(headerBytes.size + data.size)
                    System.arraycopy(headerBytes, 0, finalData, 0, headerBytes.size)
                    System.arraycopy(data, 0, finalData, headerBytes.size, data.size)
                    
                    val captureTime = System.currentTimeMillis()
                    
                    // 异步发送视频帧
                    sendScope.launch {
                        // Receives the time taken when the frame was packaged, before the launch.
                        LatencyStats.onSendStart(captureTime)
                        // A null dataSource counts as success, so frames sent after teardown are
                        // not recorded as drops. Only an explicit false records a drop and asks
                        // the camera for a sync frame.
                        val pushSuccess = if (cameraUseDataChannel) {
                            dataSource?.pushBinaryViaDataChannel(finalData) ?: true
                        } else {
                            dataSource?.pushPacket(finalData) ?: true
                        }
                        if (!pushSuccess) {
                            LatencyStats.onFrameDropped()
                            cameraHelper?.requestSyncFrame()
                        }
                    }
                }

                // 创建 CameraController
                cameraHelper = if (useSurfaceCamera) {
                    // Camera2 模式
                    Camera2Helper(
                        width = avRecordParam.width ?: 1280,
                        height = avRecordParam.height ?: 720,
                        fps = avRecordParam.fps ?: 30,
                        isFacingBack = avRecordParam.cameraType != 1,
                        lifecycleOwner = lifecycleOwner,
                        callBack = onFrameCallBack
                    )
                } else {
                    // CameraX 模式
                    CameraHelper(
                        width = avRecordParam.width ?: 1280,
                        height = avRecordParam.height ?: 720,
                        fps = avRecordParam.fps ?: 30,
                        isFacingBack = avRecordParam.cameraType != 1,
                        lifecycleOwner = lifecycleOwner,
                        callBack = onFrameCallBack
                    )
                }

                // 启动相机
                cameraHelper?.startCamera(context)
            }
        } finally {
            // Released on every path, including exceptions from JSON parsing or from starting the
            // camera.
            lock.unlock()
        }

    }


}
