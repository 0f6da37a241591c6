/*
 * Runs capture and encoding on one worker thread. start spawns the thread. The loop feeds PCM into
 * the encoder and then drains every ready AAC frame. stop clears the shared running flag and waits
 * for the worker to release the recorder and codec.
 */
package com.sdk.cphone.media.audio

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaRecorder
import com.sdk.cphone.media.vo.AvRecordParam
import com.tencent.mars.xlog.Log

/**
 * Records the microphone at the channel count and sample rate the cloud phone asked for, always as
 * 16-bit PCM (the AAC encoder's input), and hands each AAC frame to
 * onEncoded(channel, sampleRate, sampleWidth, data) on its own thread, from start() until stop().
 */
class AudioRecordEncoder(
    private val param: AvRecordParam,
    private val onEncoded: (Int, Int, Int, ByteArray) -> Unit
) {
    /**
     * Volatile because stop writes it from the caller's thread while the worker loop reads it.
     */
    @Volatile
    private var running = false
    private var thread: Thread? = null

    @SuppressLint("MissingPermission")
    fun start() {
        // A second start while the worker is still running is ignored, so only one recorder and
        // codec exist at a time.
        if (running) return
        running = true
        thread = Thread({
            // A sampleRate of zero or less falls back to 44100 Hz, and any channel value other
            // than 1 means stereo.
            val sampleRate = if (param.sampleRate > 0) param.sampleRate else 44100
            val channels = if (param.channel == 1) 1 else 2
            val channelMask = if (channels == 1) AudioFormat.CHANNEL_IN_MONO else AudioFormat.CHANNEL_IN_STEREO
            val pcm = AudioFormat.ENCODING_PCM_16BIT
            // getMinBufferSize returns a negative error code on failure, and the 4096-byte floor
            // still gives a usable size in that case.
            val bufferSize = maxOf(AudioRecord.getMinBufferSize(sampleRate, channelMask, pcm), 4096)
            var record: AudioRecord? = null
            var codec: MediaCodec? = null
            try {
                record = AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelMask, pcm, bufferSize)
                codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
                codec.configure(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels).apply {
                    setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                    setInteger(MediaFormat.KEY_BIT_RATE, 64000)
                    setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, bufferSize)
                }, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                codec.start()
                record.startRecording()
                val pcmBuffer = ByteArray(bufferSize)
                val info = MediaCodec.BufferInfo()
                while (running) {
                    val read = record.read(pcmBuffer, 0, pcmBuffer.size)
                    // Waits up to 10 ms for an input slot. If no slot is free, the chunk just read
                    // is dropped and the loop goes on to drain output.
                    val inIndex = codec.dequeueInputBuffer(10_000)
                    if (read > 0 && inIndex >= 0) {
                        codec.getInputBuffer(inIndex)?.apply { clear(); put(pcmBuffer, 0, read) }
                        codec.queueInputBuffer(inIndex, 0, read, System.nanoTime() / 1000, 0)
                    }
                    var outIndex = codec.dequeueOutputBuffer(info, 0)
                    while (outIndex >= 0) {
                        // Codec-config buffers are skipped, so onEncoded gets only audio frames.
                        // The 16 passed with each frame is the fixed sample width.
                        if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                            val out = ByteArray(info.size)
                            codec.getOutputBuffer(outIndex)?.apply { position(info.offset); get(out) }
                            onEncoded(channels, sampleRate, 16, out)
                        }
                        codec.releaseOutputBuffer(outIndex, false)
                        outIndex = codec.dequeueOutputBuffer(info, 0)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "audio record error: $e")
            } finally {
                // Reset here as well, so that after an error a later start can run again.
                running = false
                // record.stop can throw if recording never started, so it is wrapped and release
                // still runs.
                runCatching { record?.stop() }
                record?.release()
                runCatching { codec?.stop() }
                codec?.release()
            }
        }, "AudioRecordEncoder").apply { start() }
    }

    fun stop() {
        running = false
        // Waits at most one second. If the worker is still releasing after that, stop returns
        // anyway and the thread finishes on its own.
        thread?.join(1000)
        thread = null
    }

    companion object {
        private const val TAG = "AudioRecordEncoder"
    }
}
