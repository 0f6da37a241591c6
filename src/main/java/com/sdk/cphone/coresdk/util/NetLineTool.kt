package com.sdk.cphone.coresdk.util

import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.util.Log
import androidx.lifecycle.MutableLiveData
import java.security.KeyManagementException
import java.security.KeyStore
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSession
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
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
    private val handler = object : Handler(handlerThread.looper) {
        override fun handleMessage(msg: Message) {
            if (isStopped) return
            webSocketClient?.send("{\"cmd\":\"ping\",\"data\":\"${System.currentTimeMillis()}\"}")
        }
    }

    @Throws(KeyManagementException::class, NoSuchAlgorithmException::class)
    fun check() {
        Log.i(TAG, "开始检测网络线路:$url")
        val request = Request.Builder().url(url).build()

        val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        trustManagerFactory.init(null as KeyStore?)
        val trustManagers: Array<TrustManager> = trustManagerFactory.trustManagers
        val sslContext: SSLContext = SSLContext.getInstance("SSL")
        sslContext.init(null, trustManagers, SecureRandom())
        val sslSocketFactory: SSLSocketFactory = sslContext.socketFactory
        client = OkHttpClient.Builder()
            .readTimeout(5, TimeUnit.SECONDS)
            .connectTimeout(5, TimeUnit.SECONDS)
            .sslSocketFactory(sslSocketFactory, trustManagers[0] as X509TrustManager)
            .hostnameVerifier(HostnameVerifier { hostname: String, session: SSLSession ->
                HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
            }).build()

        webSocketClient = client.newWebSocket(request, this)
    }

    fun close() {
        webSocketClient?.close(1000, "")
        isConnect = false
        isStopped = true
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
                val nowDelay = System.currentTimeMillis() - json.getLong("data")
                Log.i(TAG, "网络线路检测延迟:${nowDelay / 2} ms")
                val netLineTypeDelay = WebRtcStatsSummary.lineRtt.value ?: ConcurrentHashMap<String, Long>()
                netLineTypeDelay[lineType] = nowDelay / 2
                @Suppress("UNCHECKED_CAST")
                (WebRtcStatsSummary.lineRtt as MutableLiveData<ConcurrentHashMap<String, Long>>).postValue(netLineTypeDelay)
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
        handler.sendMessage(handler.obtainMessage(0))
    }

    companion object {
        const val TAG = "NetLineTool"
    }
}
