/*
 * Loads preview bitmaps for instances on a scope supplied by the caller. It allows at most two
 * active loads per instance and six across all coordinators through a shared semaphore. Each
 * request gets a rising per-instance generation number. When a bitmap is applied, older jobs for
 * that instance are cancelled and later results from older generations are dropped, so a newer
 * image is never overwritten by an older one. cancelAll cancels every job and forgets all
 * per-instance state.
 */
package com.talbera.device.helper

import android.graphics.Bitmap
import com.talbera.libutil.commonutil.Clog
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

/**
 * 实例列表预览图加载协调器。
 *
 * 每个实例同时最多 2 张预览图在途。
 */
class PreviewImageLoadCoordinator(private val scopeProvider: () -> CoroutineScope) {

    companion object {
        private const val TAG = "screenshotLogic"
        private const val MAX_INFLIGHT_PER_INSTANCE = 2
        /**
         * The semaphore lives in the companion, so its six permits are shared by every
         * coordinator.
         */
        private val loadSemaphore = Semaphore(6)
    }

    private class InstanceState {
        /**
         * Jobs are keyed by generation, and each job removes its own entry in its finally block.
         */
        val jobs = ConcurrentHashMap<Long, Job>()
        /**
         * The value starts at 0, so the first successful load of an instance always applies.
         */
        val appliedGeneration = AtomicLong(0)
        val requestCounter = AtomicLong(0)
    }

    private val states = ConcurrentHashMap<Long, InstanceState>()

    /**
     * 推进该实例的应用代，取消更早代次请求。
     * @return true 表示可应用，false 表示已过时应丢弃
     */
    private fun tryApplyGeneration(state: InstanceState, generation: Long): Boolean {
        // Locking on the state makes the check, the set and the cancellation one step against
        // loads that finish at the same time.
        synchronized(state) {
            val applied = state.appliedGeneration.get()
            // For example, if applied is 5, generation 3 is stale. Generation 6 sets 6 and cancels
            // any remaining jobs 1 to 5.
            if (generation < applied) return false
            state.appliedGeneration.set(generation)
            state.jobs.entries.removeIf { (g, job) ->
                if (g < generation) {
                    job.cancel()
                    true
                } else {
                    false
                }
            }
        }
        return true
    }

    fun cancelAll() {
        states.values.forEach { state ->
            state.jobs.values.forEach { it.cancel() }
            state.jobs.clear()
        }
        states.clear()
    }

    fun load(
        instanceId: Long,
        url: String,
        onSuccess: (Bitmap) -> Unit,
        onFailure: () -> Unit
    ) {
        val state = states.getOrPut(instanceId) { InstanceState() }
        // Only active jobs count toward the cap of two, and an extra request is dropped with no
        // callback.
        val inFlight = state.jobs.values.count { it.isActive }
        if (inFlight >= MAX_INFLIGHT_PER_INSTANCE) {
            Clog.d(TAG, "preview load skip instanceId=$instanceId inFlight=$inFlight")
            return
        }
        val generation = state.requestCounter.incrementAndGet()
        // The lazy start stores the job under its generation before its body can run and reach the
        // remove in finally.
        val job = scopeProvider().launch(Dispatchers.Main.immediate, start = CoroutineStart.LAZY) {
            try {
                loadSemaphore.acquire()
                val bitmap = try {
                    PreviewImageUtil.loadBitmap(url)
                } finally {
                    // Releasing in finally frees the permit even when the load throws or is
                    // cancelled.
                    loadSemaphore.release()
                }
                if (bitmap != null) {
                    if (tryApplyGeneration(state, generation)) {
                        onSuccess(bitmap)
                    } else {
                        Clog.d(TAG, "preview load discard stale instanceId=$instanceId generation=$generation")
                    }
                } else {
                    // A null bitmap is handled like a failure.
                    runFailureIfCurrent(state, generation, onFailure)
                }
            } catch (e: CancellationException) {
                Clog.d(TAG, "preview load cancelled instanceId=$instanceId generation=$generation")
                throw e
            } catch (e: Exception) {
                Clog.d(TAG, "preview load skip instanceId=$instanceId ${e.message}")
                runFailureIfCurrent(state, generation, onFailure)
            } finally {
                state.jobs.remove(generation)
            }
        }
        state.jobs[generation] = job
        job.start()
    }

    private fun runFailureIfCurrent(state: InstanceState, generation: Long, onFailure: () -> Unit) {
        // A failure is reported only if no equal or newer generation has been applied. For
        // example, with applied at 4, a failing generation 3 stays silent and generation 5 calls
        // onFailure.
        if (generation > state.appliedGeneration.get()) {
            onFailure()
        }
    }
}
