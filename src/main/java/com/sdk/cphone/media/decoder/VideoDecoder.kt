/*
 * Decodes compressed video frames into raw YUV byte arrays on one background thread. The
 * constructor creates a MediaCodec for the given mime type, asks for YUV420 planar output, starts
 * it and immediately launches the worker. No surface is given to configure, so output comes back
 * as byte buffers. pushData queues frames, and the worker passes each one to onFrame, which feeds
 * one input buffer and drains all ready output to callback.onDecode with the frame dimensions.
 * close() clears isRunning and interrupts the worker, whose finally block stops and releases the
 * codec.
 */
package com.sdk.cphone.media.decoder

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.view.SurfaceView
import java.io.Closeable
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue

class VideoDecoder(
    val width: Int,
    val height: Int,
    mimeType: String,
    val surface: SurfaceView?,
    val callback: OnVideoDecodeListener
) : Closeable {

    private var mediaCodec: MediaCodec? = null
    private var queue: LinkedBlockingQueue<ByteArray?>? = null
    private var threadPool: ExecutorService? = null

    /**
     * Starts at the YUV420 frame size and is reused across outputs, so callers receive the same
     * array each time.
     */
    private lateinit var decodeData: ByteArray
    private var count: Long = 0

    /**
     * Set before the codec starts and cleared by close(); it is read by both the worker loop and
     * the drain loop.
     */
    @Volatile
    private var isRunning = false

    companion object {
        private const val TAG = "VideoDecoder"
    }

    init {
        com.tencent.mars.xlog.Log.i(
            TAG,
            "VideoDecoder IN,width:$width, height:$height, mimeType:$mimeType"
        )
        try {
            threadPool = Executors.newSingleThreadExecutor()
            // If this throws IOException, the catch below only prints it, and no worker is
            // started.
            mediaCodec = MediaCodec.createDecoderByType(mimeType)
            val format = MediaFormat.createVideoFormat(mimeType, width, height)
            format.setInteger(
                MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
            )
            // For 1280×720, this is 1280 × 720 × 3 / 2 = 1,382,400 bytes.
            decodeData = ByteArray(width * height * 3 / 2)
            mediaCodec?.let {
                it.configure(format, null, null, 0)
                // This must be true before startDecode, or the worker loop would exit at once.
                isRunning = true
                it.start()
            }
            queue = LinkedBlockingQueue()
            // Decoding begins at construction; there is no separate start call.
            startDecode()
            com.tencent.mars.xlog.Log.i(TAG, "VideoDecoder Init")
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    private fun startDecode() {
        threadPool?.execute {
            try {
                while (isRunning) {
                    // This blocks until a frame is queued; close() interrupts the wait.
                    val byteArray = queue!!.take()!!
                    onFrame(byteArray, byteArray.size)
                }
            } catch (e: InterruptedException) {
                com.tencent.mars.xlog.Log.i(TAG, "decode worker interrupted")
            } finally {
                com.tencent.mars.xlog.Log.i(TAG, "关闭视频解码器")
                mediaCodec?.stop()
                mediaCodec?.release()
                mediaCodec = null
            }
        }
    }

    /**
     * Only the first call shuts down the pool. The worker leaves its loop after the next take()
     * returns or is interrupted, and then releases the codec.
     */
    override fun close() {
        try {
            com.tencent.mars.xlog.Log.i(TAG, "解码器销毁")
            if (isRunning) {
                isRunning = false
                threadPool?.shutdownNow()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 传进来的视频数据
     *
     * @param buf    视频数据
     * @param length 视频数据的长度
     */
    @Throws(IOException::class)
    fun onFrame(buf: ByteArray?, length: Int) {
        // Null frames are ignored and nothing is queued into the codec.
        if (null == buf) {
            return
        }

        // 获取输入buffer index
        val inputBufferIndex = mediaCodec!!.dequeueInputBuffer(-1)
        // The wait above uses -1, so it blocks until an input buffer is free rather than timing
        // out.
        if (inputBufferIndex >= 0) {
            val inputBuffer = mediaCodec!!.getInputBuffer(inputBufferIndex)
            //清空缓存
            inputBuffer!!.clear()
            //往输入缓冲区写入数据
            inputBuffer.put(buf, 0, length)
            // Same timestamp scheme as the audio decoder: frame n gets n × 1,000,000.
            val currentTimeMs = 1000000L * count
            //把数据传给解码器
            mediaCodec!!.queueInputBuffer(
                inputBufferIndex,
                0,
                length,
                currentTimeMs,
                0
            )
            count++
        }
        //获取输出buffer index
        val bufferInfo: MediaCodec.BufferInfo = MediaCodec.BufferInfo()
        //循环解码，直到数据全部解码完成
        var outputBufferIndex = mediaCodec!!.dequeueOutputBuffer(bufferInfo, 0)
        android.util.Log.d("Decoder", "outputBufferIndex: $outputBufferIndex")
        // Non-blocking drain that stops on any negative index or once close() has run.
        while (outputBufferIndex >= 0 && isRunning) {
            // size comes from bufferInfo, while decodeData is sized from the buffer's remaining
            // bytes.
            val size = bufferInfo.size
            val outputBuffer = mediaCodec!!.getOutputBuffer(outputBufferIndex)
            val decodeLen = outputBuffer!!.remaining()
            if (decodeData.size != decodeLen) {
                decodeData = ByteArray(decodeLen)
            }
            // The Kotlin indexing operator calls ByteBuffer.get(ByteArray), which fills the whole
            // array.
            outputBuffer[decodeData] // 读数据到byte数组
            callback.onDecode(decodeData, size, width, height)

            // 释放回去
            mediaCodec!!.releaseOutputBuffer(outputBufferIndex, false)
            outputBufferIndex = mediaCodec!!.dequeueOutputBuffer(bufferInfo, 0)
        }
    }

    fun pushData(buf: ByteArray?, length: Int) {
        if (length > 0) {
            // Does nothing while queue is null; the whole array is queued whatever length is.
            queue?.offer(buf)
        }
    }
}
