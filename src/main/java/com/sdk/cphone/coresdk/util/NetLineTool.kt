/*
 * Measures the delay of one network line by opening an OkHttp WebSocket to the given URL and
 * sending ping messages over it. Each ping carries the send time in milliseconds, and the reply is
 * expected to carry that value back. Half of the measured round trip is stored under `lineType` in
 * the shared `WebRtcStatsSummary.lineRtt` map. Pings run on a private `HandlerThread`, and a new
 * ping is scheduled only after a reply, three seconds later. Call `check()` to start and `close()`
 * to stop; the thread is not restarted after `close()`.
 */
package com.sdk.cphone.coresdk.util

import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.util.Log
import androidx.lifecycle.MutableLiveData
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.webrtc.WebRtcStatsSummary

class NetLineTool(private val url: String, private val lineType: String): WebSocketListener() {
    private var webSocketClient: WebSocket? = null
    @Volatile
    private var isConnect: Boolean = false
    @Volatile
    private var isStopped: Boolean = false
    private val interval = 3000L
    private lateinit var client: OkHttpClient
    private val handlerThread = HandlerThread("netLineThread").apply {
        start()
    }
    /**
     * Each message sends one ping with the current time as its data; the `isStopped` check drops
     * pings that were already queued when `close()` ran.
     */
    private val handler = object : Handler(handlerThread.looper) {
        override fun handleMessage(msg: Message) {
            if (isStopped) return
            webSocketClient?.send("{\"cmd\":\"ping\",\"data\":\"${System.currentTimeMillis()}\"}")
        }
    }

    fun check() {
        Log.i(TAG, "开始检测网络线路:$url")
        val request = Request.Builder().url(url).build()

        client = OkHttpClient.Builder()
            .readTimeout(5, TimeUnit.SECONDS)
            .connectTimeout(5, TimeUnit.SECONDS)
            .build()

        // Connects asynchronously, and every callback below reaches this object.
        webSocketClient = client.newWebSocket(request, this)
    }

    fun close() {
        webSocketClient?.close(1000, "")
        isConnect = false
        isStopped = true
        // `quitSafely` drops delayed pings that are not yet due, so no further pings go out after
        // close.
        handlerThread.quitSafely()
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        isConnect = false
        Log.i(TAG, "onClosed, code:$code, reason:$reason")
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        isConnect = false
        Log.i(TAG, "onClosing, code:$code, reason:$reason")
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        isConnect = false
        Log.e(TAG, "onFailure, t:$t, response:$response")
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        Log.i(TAG, "onMessage:$text")
        try {
            val json = JSONObject(text)
            val cmd = json.getString("cmd")
            if ("ping" == cmd) {
                // For example, a ping sent at 1000 and answered at 1080 gives 80 ms round trip,
                // and 40 ms is recorded.
                val nowDelay = System.currentTimeMillis() - json.getLong("data")
                Log.i(TAG, "网络线路检测延迟:${nowDelay / 2} ms")
                // Reuses the existing map if there is one, updates it in place, then posts it so
                // observers are notified.
                val netLineTypeDelay = WebRtcStatsSummary.lineRtt.value ?: ConcurrentHashMap<String, Long>()
                netLineTypeDelay[lineType] = nowDelay / 2
                @Suppress("UNCHECKED_CAST")
                (WebRtcStatsSummary.lineRtt as MutableLiveData<ConcurrentHashMap<String, Long>>).postValue(netLineTypeDelay)
                // The ping loop continues only through replies, so a lost or malformed reply ends
                // the measurement.
                handler.sendMessageDelayed(handler.obtainMessage(0), interval)
            } else {
                Log.w(TAG, "网络线路检测未知的命令:$cmd")
            }
        } catch (e: Exception) {
            Log.e(TAG, "网络线路检测异常:${e.message}")
        }
    }

    override fun onOpen(webSocket: WebSocket, response: Response) {
        Log.i(TAG, "onOpen")
        isConnect = true
        isStopped = false
        // Sends the first ping at once; later pings are scheduled from `onMessage`.
        handler.sendMessage(handler.obtainMessage(0))
    }

    companion object {
        const val TAG = "NetLineTool"
    }
}
