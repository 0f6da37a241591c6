/*
 * Turns framed byte messages into decoded audio and video. Each message starts with a 16-byte
 * big-endian header whose first int selects H.264/H.265 video or AAC audio; the rest is the
 * encoded payload. The first message of a kind builds its decoder on the caller's thread: a WebRTC
 * custom video source for video, a started streaming AudioTrack for audio. Every payload is then
 * pushed to that decoder from a single worker thread. Decoded I420 frames go to the video data
 * channel and decoded PCM goes to the AudioTrack, while close queues their release behind pending
 * pushes and then stops the worker.
 */
package com.sdk.cphone.coresdk

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaFormat
import android.util.Log
import com.sdk.cphone.coresdk.enums.DataMediaType
import com.sdk.cphone.media.decoder.AACDecoder
import com.sdk.cphone.media.decoder.OnAudioDecodeListener
import com.sdk.cphone.media.decoder.OnVideoDecodeListener
import com.sdk.cphone.media.decoder.VideoDecoder
import com.sdk.cphone.media.utils.BinaryFileWriter
import com.sdk.cphone.play.DataSourceWebrtc
import java.io.Closeable
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.webrtc.JavaI420Buffer
import org.webrtc.custom.WsVideoDataChannel

class StreamChannel(private val dataSource: DataSourceWebrtc): Closeable {

    companion object{
        const val TAG = "StreamChannel"
        /**
         * The header is four 4-byte ints: media type, width, height and payload length. Messages
         * shorter than this are dropped.
         */
        const val HEADER_BYTE_SIZE = 16
        /**
         * These fixed sizes go to both the decoder and the custom video source, while the header's
         * width and height are only logged.
         */
        const val VIDEO_WIDTH = 720
        const val VIDEO_HEIGHT = 1280
        const val VIDEO_FRAME_RATE = 48
        /**
         * The audio track is stereo at 44100 Hz, with 16-bit PCM as the default encoding in
         * createAudioTrack.
         */
        const val CHANNEL_CONFIG: Int = AudioFormat.CHANNEL_IN_STEREO
        const val sampleRateInHz = 44100
    }

    /**
     * One worker thread runs the decoder pushes off the caller's thread, in arrival order.
     */
    private val executorService: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Created lazily by the first video message, and checked for null on the caller's thread,
     * while pushData runs on the worker.
     */
    private var videoDecoder: VideoDecoder? = null

    private var videoDataChannel: WsVideoDataChannel? = null

    /**
     * The writer is created only when this is true, and then each raw video payload is written to
     * video.mkv before decoding.
     */
    private var saveToFile = false
    private var binaryFileWriter: BinaryFileWriter? = null

    private fun createAudioTrack(
        sampleRateInHz: Int,
        channelConfig: Int,
        audioFormat: Int = AudioFormat.ENCODING_PCM_16BIT
    ): AudioTrack {
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()

        val format = AudioFormat.Builder()
            .setEncoding(audioFormat)
            .setSampleRate(sampleRateInHz)
            .setChannelMask(channelConfig)
            .build()
        // The buffer is the platform minimum for this rate, channel mask and encoding, and the
        // track plays in stream mode.
        val bufferSize = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat)
        return AudioTrack(
            audioAttributes,
            format,
            bufferSize,
            AudioTrack.MODE_STREAM,
            AudioManager.AUDIO_SESSION_ID_GENERATE
        )
    }

    //音频轨道
    private var audioTrack: AudioTrack? = null
    private var aacDecoder: AACDecoder? = null

    override fun close() {
        // Makes a second close a no-op.
        if (executorService.isShutdown) return
        // Released on the worker after the pushes already queued.
        executorService.execute {

        videoDecoder?.close()
        videoDecoder = null

        aacDecoder?.close()
        aacDecoder = null

        audioTrack?.release()
        audioTrack = null

        if (saveToFile) {
            binaryFileWriter?.close()
            binaryFileWriter = null
        }
        }
        // shutdown lets the queued release task and earlier pushes finish, but does not wait for
        // them.
        executorService.shutdown()
    }

    @Throws(IOException::class)
    fun handlerStream(data: ByteArray) {
        // For example, a 10-byte message is logged and ignored, while a 16-byte one passes with an
        // empty payload.
        if (data.size < HEADER_BYTE_SIZE) {
            Log.w(TAG, "媒体流长度错误${data.size}")
            return
        }

        // 使用 ByteBuffer 读取头部字段（注意字节序需为大端序）
        val headerBuffer = ByteBuffer.wrap(data, 0, HEADER_BYTE_SIZE).order(ByteOrder.BIG_ENDIAN)

        // 逐个读取字段
        val mediaType = headerBuffer.getInt()
        val videoWidth = headerBuffer.getInt()
        val videoHeight = headerBuffer.getInt()
        // dataLen is only logged, and the payload is everything after the header regardless of it.
        val dataLen = headerBuffer.getInt()

        // The type is matched against enum ordinals, so 0 is AAC, 1 is H264 and 2 is H265.
        if (mediaType == DataMediaType.H264.ordinal || mediaType == DataMediaType.H265.ordinal) {
            // The first video message fixes the codec, and later video messages of either type go
            // to the same decoder.
            if (null == videoDecoder) {
                Log.i(
                    TAG, "建立自定义Stream通道,媒体流数据头：" +
                            "$mediaType, $videoWidth, $videoHeight, $dataLen"
                )
                videoDataChannel = WsVideoDataChannel()
                val type = if (mediaType == DataMediaType.H265.ordinal) {
                    MediaFormat.MIMETYPE_VIDEO_HEVC
                } else {
                    MediaFormat.MIMETYPE_VIDEO_AVC
                }
                videoDecoder = VideoDecoder(
                    VIDEO_WIDTH, VIDEO_HEIGHT, type, null,
                    object : OnVideoDecodeListener {
                        @Throws(IOException::class)
                        override fun onDecode(data: ByteArray?, size: Int, width: Int, height: Int) {
                            // allocate gives tightly packed planes, so each remaining() equals its
                            // plane size. For 720x1280 that is 921600 Y bytes and 230400 each for
                            // U and V, read back to back from data.
                            val buf = JavaI420Buffer.allocate(width, height)
                            val bufY = buf.dataY
                            val bufU = buf.dataU
                            val bufV = buf.dataV
                            val remainY = bufY.remaining()
                            val remainU = bufU.remaining()
                            val remainV = bufV.remaining()
                            bufY.put(data!!, 0, remainY)
                            bufU.put(data, remainY, remainU)
                            bufV.put(data, remainY + remainU, remainV)

                            videoDataChannel?.write(buf)
                        }
                    })
                // Registers the channel at the fixed size and 48 fps, which needs videoDataChannel
                // to be assigned first.
                dataSource.addCustomVideoSource(
                    VIDEO_WIDTH, VIDEO_HEIGHT, VIDEO_FRAME_RATE,
                    videoDataChannel!!
                )
                if(saveToFile){
                    binaryFileWriter = BinaryFileWriter()
                    binaryFileWriter!!.createFile("video.mkv", true)
                }
            }
            // The copy gives the queued task its own bytes, so the caller may reuse data once this
            // returns.
            val payload: ByteArray = data.copyOfRange(HEADER_BYTE_SIZE, data.size)
            // The single worker runs tasks in submission order, so payloads reach the decoder in
            // arrival order.
            executorService.execute {
                binaryFileWriter?.writeData(payload)
                videoDecoder!!.pushData(payload, payload.size)
            }
        } else if (mediaType == DataMediaType.AAC.ordinal) {
            // The AudioTrack is started before the decoder exists, so decoded PCM can be written
            // as soon as it arrives.
            if (null == aacDecoder) {
                Log.i(
                    TAG, "初始化音频处理器, $mediaType, $videoWidth, $videoHeight, $dataLen"
                )
                //播放器AudioTrack构建
                audioTrack = createAudioTrack(sampleRateInHz, CHANNEL_CONFIG).apply {
                    setVolume(AudioTrack.getMaxVolume())
                    play()
                }
                //音频解码器
                this.aacDecoder = AACDecoder(callback = object : OnAudioDecodeListener{
                    override fun onDecode(data: ByteArray?, size: Int, isEof: Boolean) {
                        Log.d(TAG, "解码成功..........")
                        // Writes size bytes of decoded PCM, and the returned count or error code
                        // is only logged.
                        val write = audioTrack?.write(data!!, 0, size)
                        Log.d(TAG, "写入播放器:${write}")
                    }
                })
                // The decoder is started before the first push queued below.
                aacDecoder!!.start()
            }
            val payload: ByteArray = data.copyOfRange(HEADER_BYTE_SIZE, data.size)
            executorService.execute {
                aacDecoder!!.pushData(payload, payload.size)
            }
        } else {
            // The message is dropped, for example when the type is PICTURE at ordinal 3.
            Log.e(TAG, "未知媒体流类型")
        }
    }
}
