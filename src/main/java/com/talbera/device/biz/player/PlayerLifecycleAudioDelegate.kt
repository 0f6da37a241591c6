/*
 * Runs a 30-second countdown on an IO-dispatched coroutine. When it reaches zero, it marks the
 * session UI's countdown as finished and stops playback on the main thread. Starting again cancels
 * any earlier countdown, so only one runs at a time.
 */
package com.talbera.device.biz.player

import com.talbera.device.listener.PlayerPlayActivityHost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 断开连接倒计时管理。
 */
internal class PlayerLifecycleAudioDelegate(
    private val activity: PlayerPlayActivityHost
) {
    /**
     * Holds the running countdown so that a restart or cancelCountdown can stop it; it is null
     * until the first start.
     */
    private var countdownJob: Job? = null

    /**
     * 创建一个倒计时 Flow。
     * @param durationInSeconds 倒计时总秒数
     * @param intervalInMillis 每次发射的时间间隔(毫秒)
     */
    private suspend fun countdownFlow(
        durationInSeconds: Long,
        intervalInMillis: Long = 1000L
    ): Flow<Long> = flow {
        // Emits values from durationInSeconds down to 0 inclusive, with one delay after each, so
        // 30 yields 31 values and zero arrives after 30 intervals.
        for (i in durationInSeconds downTo 0) {
            emit(i)
            delay(intervalInMillis)
        }
    }

    fun cancelCountdown() {
        countdownJob?.cancel()
    }

    /**
     * 开始断开连接倒计时
     */
    fun startDisconnectCountdownIfPlaying() {
        countdownJob?.cancel()
        countdownJob = CoroutineScope(Dispatchers.IO).launch {
            countdownFlow(30).collect { value ->
                if (value == 0L) {
                    activity.sessionUi.setCountdownFinished(true)
                    withContext(Dispatchers.Main) {
                        activity.stopPlay(false)
                    }
                }
            }
        }
    }
}
