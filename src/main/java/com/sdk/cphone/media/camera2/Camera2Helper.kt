/*
 * Captures camera frames with Camera2 and sends them straight into the input Surface of a
 * SurfaceVideoEncoder, which hands its output to callBack. startCamera picks a camera id, an
 * encoder size and an auto-exposure fps range, creates the encoder under the lock, starts a
 * HandlerThread and opens the device. The device callback then stores the device and builds a
 * record session whose only output is the encoder surface. Disconnects and errors close the device
 * and session, then schedule delayed reopen attempts on the camera handler. The volatile isStopped
 * flag, set by stopCamera, makes every late asynchronous callback close what it receives instead
 * of keeping it.
 */
package com.sdk.cphone.media.camera2

import android.annotation.SuppressLint
import android.content.Context
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.MediaCodec
import android.os.Handler
import android.os.HandlerThread
import android.util.Range
import android.util.Size
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.sdk.cphone.media.CameraController
import com.sdk.cphone.media.utils.SurfaceVideoEncoder
import com.tencent.mars.xlog.Log
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.abs

/**
 * 高性能相机采集 (Camera2 Zero-Copy)
 */
class Camera2Helper(
    private val width: Int,
    private val height: Int,
    private val fps: Int,
    private var isFacingBack: Boolean,
    private var lifecycleOwner: LifecycleOwner?,
    private val callBack: (Int, Int, ByteArray) -> Unit
) : CameraController {

    /**
     * MAX_RETRY_COUNT caps reopen attempts between two successful opens, and RETRY_DELAY_MS is the
     * wait before each attempt.
     */
    companion object {
        private const val TAG = "Camera2Helper"
        private const val MAX_RETRY_COUNT = 3
        private const val RETRY_DELAY_MS = 500L
    }

    private var cameraManager: CameraManager? = null
    private var cameraId: String? = null
    private var cameraDevice: CameraDevice? = null
    private var captureSession: CameraCaptureSession? = null
    /**
     * Created in startCamera and cleared in stopCamera; device, session and retry callbacks all
     * run on this handler's looper.
     */
    private var cameraThread: HandlerThread? = null
    private var cameraHandler: Handler? = null

    // 编码器 (相机直接写入其输入 Surface)
    private var videoEncoder: SurfaceVideoEncoder? = null
    // 保护 cameraDevice / captureSession / videoEncoder 的锁
    private val lock = ReentrantLock()

    // 采集FPS 范围
    private var fpsRange: Range<Int> = Range(30, 30)
    // 标记是否被主动停止
    @Volatile
    private var isStopped = false

    // 重试计数器
    @Volatile
    private var retryCount = 0


    init {
        // 生命周期销毁时，主动关闭相机
        lifecycleOwner?.lifecycle?.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                Log.i(TAG, "onDestroy 相机close..")
                stopCamera()
                lifecycleOwner = null
            }
        })
    }

    // 相机打开状态回调
    private val deviceStateCallback = object : CameraDevice.StateCallback() {
        // A stop can happen while openCamera is still pending, so a device that arrives afterwards
        // is closed at once rather than stored.
        override fun onOpened(device: CameraDevice) {
            // 防止在异步回调期间已被 stopCamera() 调用
            if (isStopped) {
                device.close()
                return
            }
            // Resetting here gives a device that later disconnects a fresh set of three retries.
            retryCount = 0// 打开成功，重置计数器
            lock.withLock { cameraDevice = device}
            createSession(device, fpsRange)
        }

        override fun onDisconnected(device: CameraDevice) {
            Log.e(TAG, "相机断开连接")
            handleCameraException(device, "onDisconnected")
        }

        override fun onError(device: CameraDevice, error: Int) {
            Log.e(TAG, "相机打开失败, error=$error")
            handleCameraException(device, "onError($error)")
        }
    }

    // 选择采集 FPS 范围：优先与目标 fps 完全一致的范围，其次为包含目标 fps 的范围
    @Suppress("DEPRECATION")
    private fun chooseFpsRange(characteristics: CameraCharacteristics): Range<Int> {
        // If the key is missing or the cast fails, the range becomes fixed at the target fps.
        @Suppress("UNCHECKED_CAST")
        val ranges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES) as? Array<Range<Int>>
            ?: return Range(fps, fps)

        // 寻找 fixed 或包含目标 fps 的范围
        val fixed = ranges.firstOrNull { it.lower == fps && it.upper == fps }
        if (fixed != null) return fixed
        // With fps=30 and ranges [15,30],[30,30], the fixed [30,30] wins; with [15,30],[24,60],
        // the first containing range [15,30] is used.
        return ranges.firstOrNull { it.contains(fps) } ?: Range(fps, fps)
    }

    /** 使用 MediaCodec 的能力选择最佳输出尺寸 */
    @Suppress("DEPRECATION")
    private fun chooseVideoSize(characteristics: CameraCharacteristics): Size {
        val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        // Only sizes the camera can deliver to a MediaCodec surface are considered.
        val sizes = map?.getOutputSizes(MediaCodec::class.java)
        if (sizes.isNullOrEmpty()) {
            // 无可用尺寸时，退回目标尺寸
            return Size(width, height)
        }

        val targetRatio = width.toDouble() / height.toDouble()

        // 评分越低越好：宽高比偏差(权重 10) + 面积相对偏差
        fun score(size: Size): Double {
            val ratio = size.width.toDouble() / size.height.toDouble()
            val ratioScore = abs(ratio - targetRatio)
            // For a 1280x720 target, 1920x1080 scores 0 + (2073600-921600)/921600 = 1.25, while
            // 640x480 scores 0.444*10 + 0.667 ≈ 5.11, so aspect ratio outweighs area.
            val areaDiff = abs(size.width * size.height - width * height).toDouble() / (width * height)
            return ratioScore * 10 + areaDiff
        }

        var best = sizes[0]
        var bestScore = score(best)
        for (i in 1..sizes.lastIndex) {
            val candidate = sizes[i]
            val s = score(candidate)
            // The strict comparison keeps the earlier size when two scores tie.
            if (s < bestScore) {
                bestScore = s
                best = candidate
            }
        }
        return best ?: Size(width, height)
    }

    // 创建 session 会话
    private fun createSession(device: CameraDevice, fpsRange: Range<Int>) {
        // Without an encoder there is no surface to target, so the open device is left without a
        // session.
        val encoder = videoEncoder ?: return

        // 相机流配置：只连接MediaCodec（硬编输入）
        try{
            // The encoder surface is the session's only output, so frames never pass through app
            // memory.
            device.createCaptureSession(listOf(encoder.inputSurface), object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(session: CameraCaptureSession) {
                    try {
                        // 保存 session 前检查 isStopped
                        if (isStopped) {
                            session.close()
                            return
                        }
                        lock.withLock { captureSession = session }
                        val captureRequest = device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD).apply {
                            addTarget(encoder.inputSurface)
                            set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange)// 目标 FPS 范围
                            set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
                        }
                        // No per-frame capture callback is registered; the request repeats until
                        // stopRepeating or close.
                        session.setRepeatingRequest(captureRequest.build(), null, cameraHandler)
                        Log.i(TAG, "相机准备就绪(零拷贝)...")
                    } catch (e: Exception) {
                        Log.e(TAG, "启动采集请求失败:$e")
                    }
                }

                // A failed configuration is only logged and does not start the retry path.
                override fun onConfigureFailed(session: CameraCaptureSession) {
                    Log.e(TAG, "采集会话配置失败")
                }
            }, cameraHandler)
        }catch (e: Exception){
            Log.e(TAG, "创建采集会话异常:$e")
        }
    }

    // 寻找摄像头的辅助方法
    private fun findCameraId(cameraManager: CameraManager): String? {
        val targetFacing = if (isFacingBack) CameraCharacteristics.LENS_FACING_BACK else CameraCharacteristics.LENS_FACING_FRONT
        // 先尝试匹配目标朝向
        for (cid in cameraManager.cameraIdList) {
            val characteristics = cameraManager.getCameraCharacteristics(cid)
            // Each id's characteristics are queried, and the first id whose lens facing matches is
            // returned.
            if (characteristics.get(CameraCharacteristics.LENS_FACING) == targetFacing) {
                return cid
            }
        }
        // 如果没找到(比如没后置，只有前置)，返回第一个可用的
        return cameraManager.cameraIdList.firstOrNull()
    }

    // 统一处理相机异常
    private fun handleCameraException(device: CameraDevice, reason: String) {
        // Close errors are ignored so cleanup and the retry decision still happen.
        try { device.close() }
        catch (e: Exception) { }

        lock.withLock {
            // The identity check clears the field only if it still holds the failing device, so a
            // newer device opened by a retry is kept.
            if (cameraDevice === device) cameraDevice = null
            try { captureSession?.close() }
            catch (e: Exception) { }
            captureSession = null
        }

        if(!isStopped){
            retryOpenCamera()
        }else{
            Log.i(TAG, "相机已主动停止($reason), 不重试")
        }
    }

    // 实际执行打开相机的方法 (用于重试)
    @SuppressLint
    private fun openCameraInternal() {
        // Both values are set only by startCamera, so calling this before a start does nothing.
        val manager = cameraManager ?: return
        val cid = cameraId ?: return
        try {
            manager.openCamera(cid, deviceStateCallback, cameraHandler)
        } catch (e: Exception) {
            Log.e(TAG, "openCamera 异常:$e")
            // A synchronous failure, such as a thrown access exception, uses the same retry budget
            // as asynchronous errors.
            retryOpenCamera() // 启动失败也尝试重试
        }
    }

    // 简单重试调度
    private fun retryOpenCamera() {
        // retryCount counts attempts since the last successful open: after three failed attempts,
        // the next call gives up.
        if (isStopped || retryCount >= MAX_RETRY_COUNT) {
            Log.e(TAG, "相机重试次数耗尽($retryCount), 放弃重开")
            return
        }
        retryCount++
        Log.i(TAG, "相机异常, ${RETRY_DELAY_MS}ms 后第 $retryCount 次重试打开")
        // After stopCamera the handler is null and nothing is posted; a message already queued
        // rechecks isStopped when it runs.
        cameraHandler?.postDelayed({
            // 延迟期间可能被 stop, 二次检查
            if (!isStopped) {
                openCameraInternal()
            }
        }, RETRY_DELAY_MS)
    }


    // 请求关键帧
    override fun requestSyncFrame() {
        // This forwards to the encoder and does nothing when no encoder exists.
        videoEncoder?.requestSyncFrame()
    }

    /**
     * 启动相机(零拷贝硬编方案)
     * @param context 上下文
     */
    @SuppressLint
    override fun startCamera(context: Context) {

        Log.i(TAG, "startCamera(零拷贝): width=$width,height=$height,fps=$fps")
        // Clearing the flag lets a helper that was stopped be started again.
        isStopped = false
        // 1. 获取 CameraManager
        val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

        // 2. 选择相机Id
        val cid = findCameraId(cameraManager)
        if (cid == null) {
            Log.e(TAG, "未找到可用的摄像头")
            return
        }
        // 得到 characteristics
        val characteristics = cameraManager.getCameraCharacteristics(cid)

        // 选择最匹配的编码尺寸
        val chosen = chooseVideoSize(characteristics)
        Log.i(TAG, "选择编码尺寸:${chosen.width}x${chosen.height} (目标:${width}x${height})")
        lock.withLock{
            // 防止编码器初始化失败导致崩溃
            videoEncoder = try {
                SurfaceVideoEncoder(
                    chosen.width,
                    chosen.height,
                    fps,
                    context.applicationContext,
                    callBack)
            } catch (e: Exception) {
                Log.e(TAG, "编码器初始化失败:$e")
                return
            }
        }

        cameraThread = HandlerThread("camera2-capture").apply { start() }
        // The handler must exist before openCameraInternal, because openCamera delivers its
        // callbacks on it.
        cameraHandler = Handler(cameraThread!!.looper)

        this.cameraManager = cameraManager
        cameraId = cid

        // The chosen range is read later by onOpened when it builds the repeating request.
        fpsRange = chooseFpsRange(characteristics)

        // 重置重试计数器
        retryCount = 0

        openCameraInternal()
    }

    // 关闭摄像头
    override fun stopCamera() {

        // Repeated calls, such as from lifecycle destruction after an explicit stop, return here.
        if(isStopped){
            return
        }
        // The flag is set before the lock is taken, so callbacks that run during teardown already
        // see the stop.
        isStopped = true
        Log.i(TAG, "stopCamera关闭摄像头(零拷贝)..")
        lock.withLock {
            try{
                // stopRepeating ends the frame stream before the session is closed; failures are
                // swallowed so the device and encoder still get released.
                captureSession?.stopRepeating()
                captureSession?.close()
            }catch (e: Exception){
                // 忽略
            }
            captureSession = null
            cameraDevice?.close()
            cameraDevice = null

            // The encoder is stopped only after the camera is closed, so the camera is no longer
            // writing to its surface.
            videoEncoder?.stop()
            videoEncoder = null
        }
        // quitSafely lets messages that are already due finish and drops delayed retries that are
        // not yet due.
        cameraThread?.quitSafely()
        cameraThread = null
        cameraHandler = null
    }

}
