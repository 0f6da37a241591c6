package com.talbera.libutil

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The app's shared background thread pool.
 */
object CThreadPool {
    private val pool: ExecutorService = Executors.newCachedThreadPool()

    /**
     * Runs the task on a pool thread.
     */
    @JvmStatic
    fun runInPool(runnable: Runnable) {
        pool.execute(runnable)
    }
}
