/*
 * Opens a CameraX camera at a fixed frame rate, with an optional on-screen preview, and pushes
 * every analysed YUV frame as a byte array into a VideoEncoder whose output is handed to callBack.
 * startCamera works asynchronously: once the provider future completes on the main thread, it
 * builds the use cases and binds them to lifecycleOwner. The analyzer thread and stopCamera share
 * videoEncoder, and lock guards it. stopCamera runs on an explicit call and also when the owner's
 * lifecycle is destroyed.
 */
package com.sdk.cphone.media.camerax

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.util.Range
import android.util.Size

import androidx.camera.camera2.interop.Camera2Interop
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import com.google.common.util.concurrent.ListenableFuture
import com.sdk.cphone.media.CameraController
import com.sdk.cphone.media.utils.BinaryFileWriter
import com.sdk.cphone.media.utils.VideoEncoder
import com.sdk.cphone.media.utils.Yuv
import com.tencent.mars.xlog.Log

import java.nio.ByteBuffer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.locks.ReentrantLock

/**
 * Width, height and fps set the requested capture. callBack is passed to the encoder's
 * startProcess. When saveToFile is true, a BinaryFileWriter file is also created.
 */
class CameraHelper(
    private val width: Int,
    private val height: Int,
    private val fps: Int,
    private var isFacingBack: Boolean,
    private var lifecycleOwner: LifecycleOwner?,
    private val previewView: PreviewView? = null,
    private val saveToFile: Boolean = false,
    private val callBack: (w: Int, h: Int, data: ByteArray) -> Unit
) : CameraController {
    /**
     * This stays null until the provider future completes inside startCamera. stopCamera clears it
     * again.
     */
    private var cameraProvider: ProcessCameraProvider? = null
    private lateinit var cameraProviderFuture: ListenableFuture<ProcessCameraProvider>

    private var imageAnalysis: ImageAnalysis? = null
    private var analysisExecutor: ExecutorService? = null
    private var preview: Preview? = null

    private var videoEncoder: VideoEncoder? = null
    /**
     * The analyzer holds this lock for a whole frame and stopCamera holds it while stopping the
     * encoder, so the encoder is never stopped or nulled in the middle of addData.
     */
    private var lock = ReentrantLock()

    private var binaryFileWriter: BinaryFileWriter? = null

    init {
        // On destroy the camera is stopped and the owner reference is dropped. A later startCamera
        // then fails at binding and only logs the error.
        lifecycleOwner?.lifecycle?.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                Log.i(TAG, "onDestroy 相机close..")
                stopCamera()

                lifecycleOwner = null
            }
        })
    }

    /** 查询指定朝向摄像头支持的帧率范围 */
    fun getSupportedFpsList(context: Context, lensFacing: Int): List<Range<Int>> {
        // Only the first camera whose LENS_FACING matches is used. The result is empty if no
        // camera matches or the key is absent.
        val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val cameraIdList = cameraManager.cameraIdList
        for (id in cameraIdList) {
            val characteristics = cameraManager.getCameraCharacteristics(id)
            if (characteristics.get(CameraCharacteristics.LENS_FACING) == lensFacing) {
                // Range(最小帧率,最大帧率)
                val fpsRanges =
                    characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
                return fpsRanges?.toList() ?: emptyList()
            }
        }
        return emptyList()
    }


    override fun startCamera(context: Context) {
        Log.i(TAG, "startCamera: width=$width,height=$height")
        // 获取 CameraProvider
        cameraProviderFuture = ProcessCameraProvider.getInstance(context)
        cameraProviderFuture.addListener({
            cameraProvider = cameraProviderFuture.get()

            // 创建 Preview
            val previewBuilder = Preview.Builder()
            // The auto-exposure target is pinned to a single value. For example, fps = 30 requests
            // Range(30, 30).
            Camera2Interop.Extender(previewBuilder).setCaptureRequestOption(
                CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                Range(fps, fps)
            )
            preview = previewBuilder.build().also {
                // A null previewView yields a null surface provider.
                it.setSurfaceProvider(previewView?.surfaceProvider)
            }

            // 选择摄像头
            val cameraSelector =
                CameraSelector.Builder().requireLensFacing(if (isFacingBack) CameraSelector.LENS_FACING_BACK else CameraSelector.LENS_FACING_FRONT)
                    .build()

            // Width and height are passed swapped. For example, width = 720 and height = 1280
            // request Size(1280, 720).
            val targetResolution = Size(height, width)

            val imageAnalysisBuilder = ImageAnalysis.Builder()
                .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)
                .setTargetResolution(targetResolution)
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)

            // With KEEP_ONLY_LATEST, frames that arrive while the analyzer is still busy are
            // dropped instead of queued.
            imageAnalysis = imageAnalysisBuilder.build()

            // These closure variables persist across frames. They need no locking because only the
            // single-thread executor below touches them.
            var bytes: ByteArray? = null
            var reuseBuffer: ByteBuffer? = null

            var lastTime = 0L
            analysisExecutor = Executors.newSingleThreadExecutor()
            imageAnalysis?.setAnalyzer(analysisExecutor!!) { image ->
                val currentTime = System.currentTimeMillis()
                android.util.Log.d(
                    "FPS",
                    "interval = ${currentTime - lastTime} ms"
                )
                // The first logged interval is measured from 0, so it is the full epoch time.
                lastTime = currentTime

                lock.lock()
                try {
                    // The encoder and byte array are sized lazily from the first delivered frame,
                    // because CameraX may choose a resolution other than the target. For example,
                    // 1280×720 gives 1280 × 720 × 3 / 2 = 1382400 bytes.
                    if (videoEncoder == null) {
                        videoEncoder =
                            VideoEncoder(image.width, image.height, fps)
                        videoEncoder!!.startProcess(callBack)
                        bytes = ByteArray(image.width * image.height * 3 / 2) // NV12 格式的大小
                        if (saveToFile) {
                            binaryFileWriter = BinaryFileWriter(context)
                            // The file is created once, on the first frame, and is named after the
                            // current epoch milliseconds.
                            binaryFileWriter!!.createFile(
                                "${System.currentTimeMillis()}.mp4",
                                true
                            )
                        }
                    }
                    // 执行处理逻辑
                    val buffer = Yuv.toBuffer(image, reuseBuffer).buffer
                    // The returned buffer is kept and passed back into Yuv.toBuffer on the next
                    // frame.
                    reuseBuffer = buffer
                    // get fills exactly bytes.size bytes from the buffer's position. It throws
                    // BufferUnderflowException if fewer bytes remain.
                    buffer.get(bytes!!)

                    videoEncoder?.addData(bytes!!)
                } finally {
                    // 需要手动关闭 ImageProxy 以接收下一帧
                    image.close()
                    // The image is closed before the unlock, so the next frame cannot be delivered
                    // while this one still holds the lock.
                    lock.unlock()
                }
            }

            // Any exception is only logged, including the one thrown when lifecycleOwner is null.
            try {
                // 解绑之前的绑定
                cameraProvider?.unbindAll()
                // 绑定 Preview 和 ImageAnalysis
                cameraProvider?.bindToLifecycle(
                    lifecycleOwner!!,
                    cameraSelector,
                    preview,
                    imageAnalysis
                )
                Log.i(TAG, "相机准备就绪...")
            } catch (exc: Exception) {
                Log.e(TAG, "Use case binding failed:$exc")
            }
        }, ContextCompat.getMainExecutor(context))
    }

    /**
     * Capture is torn down before the encoder is stopped. Because the encoder is stopped under the
     * lock, a frame that is already in addData finishes first.
     */
    override fun stopCamera() {
        Log.i(TAG, "stopCamera关闭摄像头..")
        binaryFileWriter?.close()
        cameraProvider?.unbindAll()
        cameraProvider = null

        imageAnalysis?.clearAnalyzer()
        imageAnalysis = null
        // shutdown does not interrupt a running analyzer task. It only stops new tasks from being
        // accepted.
        analysisExecutor?.shutdown()
        analysisExecutor = null

        lock.lock()
        try {
            videoEncoder?.stop()
            videoEncoder = null
        } finally {
            lock.unlock()
        }
    }

    companion object {
        private const val TAG = "CameraXHelper"
    }
}
