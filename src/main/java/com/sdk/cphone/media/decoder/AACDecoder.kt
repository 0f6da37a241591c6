/*
 * Decodes AAC audio frames into PCM on one background thread and hands each PCM chunk to the
 * listener. The constructor sets up a MediaCodec AAC decoder for ADTS input with the LC profile
 * and fixed codec-specific data, but does not start it. pushData queues frames, and start() starts
 * the codec and runs a worker loop. Each pass of that loop takes one frame, feeds it into one
 * input buffer, and drains every ready output buffer to callback.onDecode. close() sets isStop,
 * clears the queue and interrupts the worker, whose finally block stops and releases the codec.
 * The expected order is to construct, call start(), push frames, and then close.
 */
package com.sdk.cphone.media.decoder

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Build
import android.util.Log
import java.io.Closeable
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.locks.ReentrantLock

class AACDecoder @Throws(IOException::class) constructor(
    sampleRate: Int = 44100,
    channels: Int = 2,
    val callback: OnAudioDecodeListener
) : Closeable {

    /**
     * Only close() takes this lock; the worker thread never acquires it.
     */
    private var lock = ReentrantLock()

    /**
     * Requested from the codec only above API 23, and also logged.
     */
    private var pcmEncodeBit = AudioFormat.ENCODING_PCM_16BIT

    private var mediaCodec: MediaCodec?
    private var queue: LinkedBlockingQueue<ByteArray>?
    private var threadPool: ExecutorService?

    private var count: Long = 0

    /**
     * Written by close() on the caller's thread and read by the worker, so it must be volatile for
     * the worker to see the change.
     */
    @Volatile
    private var isStop = false

    /**
     * The same array is handed to the callback for every output buffer, so its contents are
     * overwritten on the next drain.
     */
    private var mSampleArray: ByteArray? = null

    companion object {
        private const val TAG = "AudioPlayer"
    }

    init {
        Log.d(TAG, "AACDecoder IN...")
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels)
        format.setInteger(
            MediaFormat.KEY_CHANNEL_COUNT,
            channels
        ) // 可选 1 or 2，如果和实际音频不一致可能会解码失败
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate) // 音频采样率
        format.setInteger(MediaFormat.KEY_IS_ADTS, 1) // 1:adts; 0:raw;
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
        if (Build.VERSION.SDK_INT > 23) {
            format.setInteger(MediaFormat.KEY_PCM_ENCODING, pcmEncodeBit)
        }
        // These two fixed bytes are passed as csd-0 before configure, regardless of the sampleRate
        // and channels arguments.
        val data = byteArrayOf(0x11.toByte(), 0x90.toByte())
        format.setByteBuffer("csd-0", ByteBuffer.wrap(data))
        Log.i(
            TAG,
            "channels: $channels, sampleRate: $sampleRate, bit: $pcmEncodeBit"
        )
        mediaCodec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        // No surface and flags 0, so the codec is configured as a decoder with byte-buffer output;
        // it is started later in start().
        mediaCodec!!.configure(format, null, null, 0)
        queue = LinkedBlockingQueue()
        // A single thread means frames are decoded strictly in queue order.
        threadPool = Executors.newSingleThreadExecutor()
    }

    override fun close() {
        lock.lock()
        com.tencent.mars.xlog.Log.i(TAG, "音频解码线程结束")
        isStop = true
        queue?.clear()
        // shutdownNow interrupts the worker blocked in take(), which ends in the catch block and
        // then the finally block that releases the codec.
        threadPool?.shutdownNow()
        lock.unlock()
    }

    fun pushData(buf: ByteArray, length: Int) {
        if (length > 0) {
            // Only length is checked, and the whole array is queued; the worker uses buf.size, not
            // length.
            queue!!.offer(buf)
        }
    }

    fun start() {
        val info = MediaCodec.BufferInfo()
        mediaCodec!!.start()
        threadPool?.execute {
            try {
                // take() blocks until a frame arrives; close interrupts the wait.
                while (!isStop) {
                    // 把待解码的数据出入队列，获得一个本地的输入Buffer的地址
                    val byteArray = queue!!.take()
                    // This waits up to 10000 µs. If no input buffer frees up, the frame just taken
                    // from the queue is dropped.
                    val inIndex = mediaCodec!!.dequeueInputBuffer(10000)
                    if (inIndex >= 0) {
                        val buffer = mediaCodec!!.getInputBuffer(inIndex)

                        // 往Buffer里面写入源数据
                        buffer!!.clear()
                        buffer.put(byteArray)

                        // 放回mediaCodec里
                        val currentTimeMs = 1000000L * count
                        // The timestamp is count × 1,000,000, so the third queued frame (count 2)
                        // gets 2,000,000.
                        mediaCodec!!.queueInputBuffer(
                            inIndex,
                            0,
                            byteArray.size,
                            currentTimeMs,
                            0
                        )
                        // count advances only when a frame was actually queued.
                        count++
                    }
                    // Timeout 0 makes this non-blocking; any negative status ends draining until
                    // the next frame arrives.
                    var outputBufferIndex = mediaCodec!!.dequeueOutputBuffer(info, 0)
                    Log.d(TAG, "AudioPlayer outputBufferIndex:$outputBufferIndex")
                    while (outputBufferIndex >= 0 && !isStop) {
                        // 从缓存队列中获取指定下标的ByteBuffer
                        val outputBuffer = mediaCodec!!.getOutputBuffer(outputBufferIndex)
                        val sampleArrayLen = outputBuffer!!.remaining()
                        // Reallocates only when the output size changes, for example from 4096 to
                        // 2048 bytes.
                        if (null == mSampleArray || null == mSampleArray || mSampleArray!!.size != sampleArrayLen) {
                            mSampleArray = ByteArray(sampleArrayLen)
                        }
                        outputBuffer.get(mSampleArray!!) // 读数据到byte数组
                        // The length passed is info.size from the latest dequeue, not the array
                        // size.
                        callback.onDecode(mSampleArray, info.size, false)

                        // 释放回去
                        mediaCodec!!.releaseOutputBuffer(outputBufferIndex, false)

                        // 更新outputBuffer值和相关Flags
                        outputBufferIndex = mediaCodec!!.dequeueOutputBuffer(info, 0)
                    }
                }
            } catch (e: InterruptedException) {
                com.tencent.mars.xlog.Log.i(TAG, "decode worker interrupted")
            } finally {
                // Runs on the worker thread however the loop ends, so the codec is released there
                // and not in close().
                com.tencent.mars.xlog.Log.i(TAG, "关闭音频解码器")
                mediaCodec?.stop()
                mediaCodec?.release()
                mediaCodec = null
            }
        }
    }
}
