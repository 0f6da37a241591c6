/*
 * Gathers capture-to-encode latency, callback-to-send latency and drop counts into a 5-second
 * window, then logs averages and maxima when a call arrives after the window has elapsed. Each
 * public hook returns at once unless enabled is true, and then feeds accumulate. There, a negative
 * value means that measure was not taken in this call. The window only rolls over on a call, so an
 * idle period produces no log.
 */
package com.sdk.cphone.media.utils

import android.util.Log

/**
 * 延迟观测的轻量统计器。
 *
 * 线程：accumulate 是 synchronized 的，采集/发送线程都可调用。
 */
object LatencyStats {
    private const val TAG = "LatencyStats"
    private const val WINDOW_MS = 5000L   // 每 5s 打印一次

    @JvmStatic
    @Volatile
    var enabled: Boolean = false

    // 采集→编码完成
    private var capSumMs: Long = 0
    private var capMaxMs: Long = 0
    private var capCount: Int = 0

    // 回调→开始发送
    private var sendSumMs: Long = 0
    private var sendMaxMs: Long = 0
    private var sendCount: Int = 0

    private var dropCount: Int = 0
    private var windowStart: Long = 0L

    // 单调时钟到墙上时钟的偏移（微秒），首次使用时计算
    private val monoToWallOffsetUs: Long by lazy {
        // Converts System.nanoTime-clock microseconds to wall-clock microseconds. It is fixed at
        // first use, so later wall-clock adjustments shift the results.
        System.currentTimeMillis() * 1000L - System.nanoTime() / 1000L
    }

    @Synchronized
    private fun accumulate(capMs: Long, sendMs: Long, dropped: Boolean = false) {
        val now = System.currentTimeMillis()
        // The first call opens the first window.
        if (windowStart == 0L) windowStart = now
        if (capMs >= 0) {
            capCount++
            capSumMs += capMs
            if (capMs > capMaxMs) capMaxMs = capMs
        }
        if (sendMs >= 0) {
            sendCount++
            sendSumMs += sendMs
            if (sendMs > sendMaxMs) sendMaxMs = sendMs
        }
        if (dropped) dropCount++

        if (now - windowStart >= WINDOW_MS) {
            val capAvg = if (capCount > 0) capSumMs / capCount else -1L
            val sendAvg = if (sendCount > 0) sendSumMs / sendCount else -1L
            Log.i(TAG, "${capAvg}ms max=${capMaxMs}$capCount" +
                       "${sendAvg}ms max=${sendMaxMs}ms | drops=${dropCount}")
            // reset
            capCount = 0; capSumMs = 0; capMaxMs = 0
            sendCount = 0; sendSumMs = 0; sendMaxMs = 0
            dropCount = 0
            windowStart = now
        }
    }

    /** 编码输出一帧时调用。 */
    fun onEncodedFrame(presentationTimeUs: Long) {
        if (!enabled) return
        val captureWallUs = presentationTimeUs + monoToWallOffsetUs
        val capNowUs = System.currentTimeMillis() * 1000L
        // Example: a capture at wall time 1,000,000 µs read at 1,030,000 µs gives 30 ms.
        val capMs = (capNowUs - captureWallUs) / 1000L
        accumulate(capMs, -1L)
    }

    /** 丢帧时调用。 */
    fun onFrameDropped() {
        if (!enabled) return
        accumulate(-1L, -1L, dropped = true)
    }

    /** 开始发送时调用，参数为回调时间戳（毫秒）。 */
    fun onSendStart(callbackTimeMs: Long) {
        if (!enabled) return
        // callbackTimeMs must come from System.currentTimeMillis for this difference to be
        // meaningful.
        accumulate(-1L, System.currentTimeMillis() - callbackTimeMs)
    }
}
