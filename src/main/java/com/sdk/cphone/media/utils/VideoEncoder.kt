/*
 * Wraps an Android H.264 ("video/avc") encoder that takes raw YUV 4:2:0 semi-planar frames from
 * callers and passes the encoded output to a callback. The constructor configures and starts the
 * codec right away. addData puts frames into an unbounded queue, and startProcess runs one
 * background loop. Each pass of that loop feeds one frame into the codec, then drains whatever
 * output is ready. The loop and stop share the queue, the codec, the worker thread and the isStop
 * flag; stop sets the flag, interrupts the worker, then stops and releases the codec.
 */
package com.sdk.cphone.media.utils

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.util.Log
import java.nio.ByteBuffer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class VideoEncoder(val width: Int, val height: Int, val fps: Int) {
    @Volatile
    private var isStop = false


    private val hardcodeQueue = LinkedBlockingQueue<ByteArray>()
    /**
     * Sized for one 4:2:0 frame, so 1280x720 gives 1,382,400 bytes. It is replaced only when an
     * encoded buffer has a different length, so the callback usually gets the same array and must
     * copy any bytes it keeps.
     */
    private var outputData = ByteArray(width * height * 3 / 2)
    private var lock = ReentrantLock()

    private var encoderFormat = "video/avc"
    private var threadPool: ExecutorService? = null
    @Volatile
    private var workerThread: Thread? = null

    private var mediaCodec: MediaCodec? = null
    private var frameIndex: Long = 0

    private fun computePresentationTime(frameIndex: Long): Long {
        // Presentation time in microseconds. At 30 fps, frame 3 gives 240 + 3,000,000 / 30 =
        // 100,240; multiplying before dividing keeps the fraction.
        return 240 + frameIndex * 1000000 / fps
    }

    init {
        val start = System.currentTimeMillis()
        Log.i(
            TAG,
            "初始化视频编码器:" + width + " x " + height + ", fps:" + fps + ", bit level:" + VIDEO_CODEC_BIT_RATE_LEVEL + ", bit rate:" + width * height * VIDEO_CODEC_BIT_RATE_LEVEL + ", i 帧间隔:" + VIDEO_CODEC_I_FRAME_INTERVAL
        )
        threadPool = Executors.newSingleThreadExecutor()
        val mediaFormat =
            MediaFormat.createVideoFormat(encoderFormat, width, height)
        // Bit rate scales with pixel count, so 1280x720 at level 3 gives 2,764,800 bits per
        // second.
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, width * height * VIDEO_CODEC_BIT_RATE_LEVEL)
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, fps)
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, VIDEO_CODEC_I_FRAME_INTERVAL)
        mediaFormat.setInteger(
            MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
        )

        // If creating, configuring or starting the codec throws, the exception leaves the
        // constructor and no encoder object exists.
        val mediaCodec = MediaCodec.createEncoderByType(encoderFormat).apply {
            configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            start()
        }
        Log.i(TAG, "初始化编码器成功,耗时:" + (System.currentTimeMillis() - start))
        this.mediaCodec = mediaCodec
    }

    fun addData(data: ByteArray) {
        // The queue has no bound, so offer never blocks and frames pile up whenever encoding runs
        // slower than input.
        hardcodeQueue.offer(data)
    }

    /**
     * Calling this again only queues another task behind the first on the single-thread executor.
     * The callback runs on the worker thread.
     */
    fun startProcess(callBack: (width: Int, height: Int, outputData: ByteArray) -> Unit) {
        val bufferInfo = MediaCodec.BufferInfo()
        threadPool?.execute {
            workerThread = Thread.currentThread()
            try {
                while (true) {
                    if (isStop || threadPool!!.isTerminated || threadPool!!.isShutdown || mediaCodec == null)
                        break
                    // This blocks until a frame arrives, and stop interrupts the wait so the
                    // thread can end.
                    val data = hardcodeQueue.take()
                    if (data == null || data.isEmpty())
                        continue
                    if (isStop) break
                    // A timeout of -1 waits as long as needed for a free input buffer.
                    val inputIndex = mediaCodec?.dequeueInputBuffer(-1) ?: -1
                    if (inputIndex >= 0) {
                        val inputBuffer = mediaCodec!!.getInputBuffer(inputIndex)!!
                        inputBuffer.clear()
                        // A frame larger than the input buffer makes put throw, which the generic
                        // catch handles and which ends the loop.
                        inputBuffer.put(data)
                        mediaCodec?.queueInputBuffer(
                            inputIndex, 0, data.size, computePresentationTime(frameIndex), 0
                        )
                        frameIndex++
                    }

                    // A timeout of 0 polls without waiting, so output for this frame may only come
                    // out on a later pass.
                    var outputIndex = if (!isStop) mediaCodec!!.dequeueOutputBuffer(bufferInfo, 0) else -1
                    while (outputIndex >= 0 && !isStop) {
                        val outputBuffer: ByteBuffer = mediaCodec!!.getOutputBuffer(outputIndex)!!
                        val bytes = outputBuffer.remaining()
                        if (outputData.size != bytes) {
                            outputData = ByteArray(bytes)
                        }
                        outputBuffer[outputData]

                        callBack(width, height, outputData)

                        // Each output buffer must be handed back before the codec can reuse it.
                        mediaCodec?.releaseOutputBuffer(outputIndex, false)
                        outputIndex = if (!isStop) mediaCodec!!.dequeueOutputBuffer(bufferInfo, 0) else -1
                    }

                    if (bufferInfo.flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                        isStop = false
                        Log.i("TAG", "结束")
                    }
                }
            } catch (e: InterruptedException) {
                Log.w(TAG, "InterruptedException,中断编码线程")
            } catch (e: Exception) {
                Log.i(TAG, "异常:", e)
            } finally {
                Log.i(TAG, "线程结束:" + hardcodeQueue.size)
                isStop = true
            }
        }
    }

    fun stop() {
        Log.i(TAG, "start stop.")
        // The lock makes concurrent stop calls run one after another.
        lock.withLock {
            isStop = true
            hardcodeQueue.clear()
            threadPool?.shutdownNow()
            // The wait is skipped when stop runs on the worker itself, for example inside the
            // callback, because waiting on its own task could only end by timeout.
            if (Thread.currentThread() != workerThread) {
                // Bounded like SurfaceVideoEncoder.stop: a worker stuck in a codec call is freed
                // by the codec stop below.
                threadPool?.awaitTermination(1000, TimeUnit.MILLISECONDS)
            }
            mediaCodec?.stop()
            mediaCodec?.release()
            mediaCodec = null
            // With threadPool set to null, a later startProcess does nothing.
            threadPool = null
        }
        Log.i(TAG, "stop finish.")
    }

    companion object {
        /**
         * These values are read only in init, so a change affects only encoders created
         * afterwards.
         */
        var VIDEO_CODEC_BIT_RATE_LEVEL = 3
        var VIDEO_CODEC_I_FRAME_INTERVAL = 3
        private const val TAG = "VideoEncoder"
    }
}
