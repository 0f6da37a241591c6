/*
 * Checks proxies through the server and hands each result to a callback, with the scope's
 * coroutines running on the main dispatcher. Every request goes through check, which turns the
 * server's reply into a CheckResult carrying the caller's id. A single check runs at once in its
 * own coroutine. A batch removes duplicate ids and sets aside ids already in checking, then marks
 * the rest and checks them one after another, removing each id when its check ends. The checking
 * set is shared across batches, and cancelCheck empties it as it cancels the coroutines.
 */
package com.talbera.device.utils

import com.talbera.basic.bean.ProxyIpBean
import com.talbera.basic.data.network.flow.requestApi
import com.talbera.device.api.DeviceApiManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * Asks the server whether proxies connect (CHECK_PROXY), one at a time. A batch skips proxies
 * whose check is still running; cancelCheck drops all pending checks.
 */
object ProxyCheckHelper {
    /** One check: the proxy's id (null for an address not saved), and what the server found. */
    data class CheckResult(
        val id: String? = null,
        val isConnected: Boolean = false,
        val isAuthValid: Boolean = false,
        val isTimeout: Boolean = false
    )

    /**
     * filtered holds the ids skipped because a check for them was already running; enqueued holds
     * the ids this batch checks, in the order they are checked.
     */
    class BatchResult(val filtered: List<String>, val enqueued: List<String>)

    interface SingleCheckCallback {
        fun onCheckResult(result: CheckResult)
    }

    interface BatchCheckCallback {
        fun onResult(index: Int, total: Int, result: CheckResult)
        fun onComplete(results: List<CheckResult>)
    }

    /**
     * SupervisorJob keeps one failing check coroutine from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val checking = mutableSetOf<String>()

    /**
     * result starts as CheckResult(id) with every flag false and is replaced only in the response
     * callback, so a failed request reports the proxy as not connected; id is copied in because
     * the server's data does not carry it.
     */
    private suspend fun check(id: String?, request: Map<String, String>): CheckResult {
        var result = CheckResult(id)
        requestApi({ _, _ -> }, { data: CheckResult, _ -> result = data.copy(id = id) }) {
            DeviceApiManager.api.checkProxy(request)
        }
        return result
    }

    fun checkProxyById(id: Long, callback: SingleCheckCallback) {
        scope.launch { callback.onCheckResult(check(id.toString(), mapOf("proxyIpId" to id.toString()))) }
    }

    fun checkProxyByInfo(ip: String, port: String, username: String?, password: String?, protocol: String, callback: SingleCheckCallback) {
        val request = mapOf("host" to ip, "port" to port, "userName" to (username ?: ""),
            "password" to (password ?: ""), "protocol" to protocol)
        scope.launch { callback.onCheckResult(check(null, request)) }
    }

    fun checkProxyBatch(list: List<ProxyIpBean>, callback: BatchCheckCallback): BatchResult {
        // Example: ids 1, 2, 2, 3 with 2 still checking gives distinct 1, 2, 3, then filtered [2]
        // and enqueued [1, 3]; onResult then fires with index 0 and then 1, both with total 2.
        val ids = list.map { it.proxyIpId.toString() }.distinct()
        val (filtered, enqueued) = ids.partition { it in checking }
        checking.addAll(enqueued)
        if (enqueued.isNotEmpty()) scope.launch {
            val results = mutableListOf<CheckResult>()
            enqueued.forEachIndexed { index, id ->
                val result = check(id, mapOf("proxyIpId" to id))
                checking.remove(id)
                results.add(result)
                callback.onResult(index, enqueued.size, result)
            }
            callback.onComplete(results)
        }
        return BatchResult(filtered, enqueued)
    }

    fun cancelCheck() {
        // Cancels every coroutine launched here, single checks included, and the scope stays
        // usable; clearing checking lets the next batch enqueue those ids again.
        scope.coroutineContext.cancelChildren()
        checking.clear()
    }
}
