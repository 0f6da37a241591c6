/*
 * Wraps an Android MediaCodec H.264 (AVC) encoder that takes frames drawn onto its input Surface
 * and passes each encoded chunk to the callback. The constructor configures and starts the codec,
 * then starts one background thread that drains output until stop() or end of stream. That thread
 * caches SPS/PPS from the output format and prepends them to any IDR chunk that lacks an SPS, so
 * every keyframe can be decoded on its own. stop() sets the stop flag, sends end of stream, waits
 * a bounded time for the thread and then releases the codec, the Surface and the optional dump
 * file.
 */
package com.sdk.cphone.media.utils

import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Bundle
import android.view.Surface
import com.sdk.cphone.media.utils.VideoEncoder.Companion.VIDEO_CODEC_BIT_RATE_LEVEL
import com.sdk.cphone.media.utils.VideoEncoder.Companion.VIDEO_CODEC_I_FRAME_INTERVAL
import com.tencent.mars.xlog.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Surface 模式视频编码器
 *
 * 本编码器使用 Surface 输入。
 *
 * @param width   编码宽度
 * @param height  编码高度
 * @param fps     目标帧率
 * @param callBack 编码帧回调 (width, height, h264Data)
 */
class SurfaceVideoEncoder @Throws(IOException::class) constructor(
    private val width: Int,
    private val height: Int,
    private val fps: Int,
    private val context: Context? = null,
    private val callBack: (Int, Int, ByteArray) -> Unit,
) {
    companion object {
        private const val TAG = "SurfaceVideoEncoder"
        private const val MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC
        /**
         * In microseconds, so each dequeue waits at most 10 ms; this bounds how long the drain
         * loop takes to notice isStop.
         */
        private const val DRAIN_TIMEOUT_US = 10_000L
        /**
         * 编码输出 H.264 裸流 dump 开关。开启后写到外部文件目录 `camera_dump.h264`。
         */
        @JvmStatic
        var DUMP_ENABLED = false
    }

    // 编码器
    private var mediaCodec: MediaCodec? = null

    // 外部文件目录下的 H.264 裸流 dump 文件（仅 DUMP_ENABLED 时使用）
    private var dumpStream: FileOutputStream? = null

    // drain 线程停止标志
    @Volatile private var isStop = false

    // drain 线程
    private var drainThread: Thread? = null

    /**
     * 缓存的 CSD（Codec Specific Data） - SPS + PPS 数据。
     *
     * 在 INFO_OUTPUT_FORMAT_CHANGED 时缓存，之后遇到不含 SPS 的 IDR 时拼在其前面。
     */
    private var csdBuffer: ByteArray? = null

    // Surface 输入面
    val inputSurface: Surface

    /**
     * The order matters: the codec is configured, the input Surface is created, the codec is
     * started, and only then does the drain thread begin reading output.
     */
    init {
        val startTime = System.currentTimeMillis()
        Log.i(
            TAG,
            "初始化Surface视频编码器:$width x $height, fps:$fps,"
                    + " bit rate:${width * height * VIDEO_CODEC_BIT_RATE_LEVEL},"
                    + " i 帧间隔:$VIDEO_CODEC_I_FRAME_INTERVAL",
        )

        // A dump file is opened only when the flag is set and a context was given. If opening
        // fails, the error is logged and encoding goes on without a dump.
        if (DUMP_ENABLED && context != null) try {
            val dumpFile = File(context.getExternalFilesDir(null), "camera_dump.h264")
            dumpStream = FileOutputStream(dumpFile, false)
            Log.i(TAG, "H.264 dump 开启:${dumpFile.absolutePath}")
        } catch (e: Exception) {
            Log.e(TAG, "dump 打开失败:$e")
        }

        // 创建 MediaFormat
        val mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, width, height)
        // The bit rate scales with pixel count; for 1280x720 it is 921600 times
        // VIDEO_CODEC_BIT_RATE_LEVEL.
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, width * height * VIDEO_CODEC_BIT_RATE_LEVEL)
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, fps)
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, VIDEO_CODEC_I_FRAME_INTERVAL)
        // Surface 模式必须用 COLOR_FormatSurface
        mediaFormat.setInteger(
            MediaFormat.KEY_COLOR_FORMAT,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface,
        )

        // 创建编码器
        val codec = MediaCodec.createEncoderByType(MIME_TYPE)
        codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        mediaCodec = codec
        // 在 start() 之前创建输入 Surface
        inputSurface = codec.createInputSurface()
        // From this point, anything rendered to inputSurface is fed to the encoder.
        codec.start()

        // 启动 drain 循环线程
        startDrainLoop()

        Log.i(TAG, "初始化Surface编码器成功,耗时:${System.currentTimeMillis() - startTime}")
    }

    /**
     * 判断编码数据前 256 字节内、首个帧数据 NAL（类型 1/5）之前是否含 SPS NAL（类型 7）。
     */
    private fun containsSps(data: ByteArray): Boolean {
        var i = 0
        // Only the first 256 bytes are scanned, and the scan stops 4 bytes short of the end so
        // data[i + 3] stays in range; a 10-byte array gives a limit of 6, and arrays of 4 bytes or
        // fewer are never scanned and return false.
        val limit = (data.size - 4).coerceAtMost(256)
        while (i < limit) {
            if (data[i].toInt() == 0 && data[i + 1].toInt() == 0) {
                // Accepts both the 3-byte (00 00 01) and the 4-byte (00 00 00 01) start code. For
                // 00 00 00 01 67, nalIdx is i + 4, and 0x67 and 0x1F gives 7, so the result is
                // true.
                if (data[i + 2].toInt() == 1 || (data[i + 2].toInt() == 0 && data[i + 3].toInt() == 1)) {
                    val nalIdx = if (data[i + 2].toInt() == 1) i + 3 else i + 4
                    if (nalIdx < data.size) {
                        val nalType = data[nalIdx].toInt() and 0x1F
                        if (nalType == 7) return true
                        // Reaching a slice NAL (1 or 5) first means no SPS heads this chunk; SPS
                        // found later in the data is not counted.
                        if (nalType == 1 || nalType == 5) return false
                    }
                    // 跳过起始码，从 NAL 头之后继续扫描
                    i = nalIdx
                }
            }
            i++
        }
        return false
    }

    /**
     * 判断一帧编码数据里是否包含 IDR（关键帧）NAL 类型 5。用于决定是否补发 SPS/PPS。
     */
    private fun isIdrFrame(data: ByteArray): Boolean {
        var i = 0
        val limit = (data.size - 4).coerceAtMost(256)
        while (i < limit) {
            if (data[i].toInt() == 0 && data[i + 1].toInt() == 0) {
                if (data[i + 2].toInt() == 1 || (data[i + 2].toInt() == 0 && data[i + 3].toInt() == 1)) {
                    val nalIdx = if (data[i + 2].toInt() == 1) i + 3 else i + 4
                    if (nalIdx < data.size) {
                        val nalType = data[nalIdx].toInt() and 0x1F
                        // Uses the same start-code scan as containsSps. NAL types other than 1 and
                        // 5, such as SPS, PPS or SEI, are passed over, so a chunk shaped SPS, PPS,
                        // IDR still counts as IDR.
                        if (nalType == 5) return true
                        if (nalType == 1) return false
                    }
                    // 跳过起始码，从 NAL 头之后继续扫描
                    i = nalIdx
                }
            }
            i++
        }
        return false
    }

    /**
     * 后台 drain 线程：持续从 MediaCodec 取输出并回调。
     */
    private fun startDrainLoop() {
        drainThread = Thread {
            val bufferInfo = MediaCodec.BufferInfo()
            try {
                while (!isStop) {
                    // Once mediaCodec is set to null, the loop exits.
                    val codec = mediaCodec ?: break
                    val outputIndex = codec.dequeueOutputBuffer(bufferInfo, DRAIN_TIMEOUT_US)
                    when (outputIndex) {
                        // For AVC, csd-0 holds the SPS and csd-1 the PPS. They are joined and
                        // cached for the self-repair step below, and continue skips the output
                        // handling because no buffer index comes with this event.
                        MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                            try {
                                val format = codec.outputFormat
                                val spsBuf = format.getByteBuffer("csd-0")
                                val ppsBuf = format.getByteBuffer("csd-1")
                                if (spsBuf != null && ppsBuf != null) {
                                    val sps = ByteArray(spsBuf.remaining()).also { spsBuf.get(it) }
                                    val pps = ByteArray(ppsBuf.remaining()).also { ppsBuf.get(it) }
                                    csdBuffer = sps + pps
                                    Log.i(TAG, "缓存 CSD: SPS=${sps.size}B, PPS=${pps.size}B")
                                }
                            } catch (e: Exception) {
                                Log.e(TAG, "读取 CSD 失败:$e")
                            }
                            continue
                        }
                    }
                    // Other negative indices, such as a dequeue timeout, fall through, and the
                    // loop simply polls again.
                    if (outputIndex >= 0) {
                        val outputBuffer = codec.getOutputBuffer(outputIndex)
                        if (outputBuffer != null && bufferInfo.size > 0) {
                            var h264Data = ByteArray(bufferInfo.size)
                            // Position and limit restrict the copy to the valid bytes the codec
                            // reported, starting at offset.
                            outputBuffer.position(bufferInfo.offset)
                            outputBuffer.limit(bufferInfo.offset + bufferInfo.size)
                            outputBuffer.get(h264Data)
                            // 自修复：当前帧是 IDR 但数据不含 SPS 时，前拼缓存 CSD
                            if (isIdrFrame(h264Data) && !containsSps(h264Data)) {
                                csdBuffer?.let { h264Data = it + h264Data }
                            }
                            try { dumpStream?.write(h264Data) } catch (_: Exception) {}
                            // The dump write and the latency record both happen before the
                            // callback, so they see the same bytes the caller gets.
                            LatencyStats.onEncodedFrame(bufferInfo.presentationTimeUs)
                            callBack(width, height, h264Data)
                        }
                        // The buffer is returned to the codec in every case, including empty or
                        // null ones, so the codec does not run out of output buffers.
                        codec.releaseOutputBuffer(outputIndex, false)
                        // The EOS flag is set in response to signalEndOfInputStream() from stop(),
                        // and it ends the loop cleanly.
                        if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            Log.i(TAG, "编码器输出结束(EOS)")
                            break
                        }
                    }
                }
            } catch (e: Exception) {
                // stop() 中 release codec 后线程可能抛异常，属正常退出
                Log.i(TAG, "drain 线程退出:${e.javaClass.simpleName}")
            }
        }
        drainThread!!.name = "surface-encoder-drain"
        drainThread!!.start()
    }

    /**
     * 请求编码器在下一帧输出关键帧（IDR）。
     */
    fun requestSyncFrame() {
        // Returns quietly when the encoder has already stopped; any exception from setParameters
        // is logged and not thrown.
        try {
            val codec = mediaCodec ?: return
            val params = Bundle().apply {
                putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0)
            }
            codec.setParameters(params)
        } catch (e: Exception) {
            Log.w(TAG, "请求关键帧失败:$e")
        }
    }

    /**
     * 停止编码：发送 EOS → 等待 drain 线程结束 → 释放资源。
     */
    fun stop() {
        Log.i(TAG, "SurfaceVideoEncoder stop.")
        // Setting the flag first makes the drain loop exit within about one dequeue timeout, even
        // if EOS never arrives.
        isStop = true

        // 发送 EOS 信号
        val latch = CountDownLatch(1)
        // The EOS signal runs on its own thread so that stop() waits at most 500 ms for it,
        // whether or not the call returns.
        Thread {
            try { mediaCodec?.signalEndOfInputStream() } catch (_: Exception) {}
            latch.countDown()
        }.start()
        latch.await(500, TimeUnit.MILLISECONDS)

        // 等待 drain 线程退出
        try { drainThread?.join(1000) } catch (_: InterruptedException) {}

        // 释放编码器
        try {
            // stop() comes before release(). mediaCodec is set to null afterwards even if either
            // call throws.
            mediaCodec?.stop()
            mediaCodec?.release()
        } catch (e: Exception) {
            Log.e(TAG, "编码器释放异常:$e")
        }
        mediaCodec = null

        // 释放 Surface
        inputSurface.release()

        // Closing the dump is best effort; any error is ignored.
        try { dumpStream?.close() } catch (_: Exception) {}
        dumpStream = null

        Log.i(TAG, "SurfaceVideoEncoder stop finish.")
    }
}
