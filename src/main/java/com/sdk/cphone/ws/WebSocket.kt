/*
 * Keeps one OkHttp WebSocket session alive and feeds it from two bounded queues: JSON protocol
 * packets and raw binary frames. createConnect builds the client and arms a 30-second connect
 * timeout. onOpen marks the link connected, starts the ping timer and the two single-thread send
 * loops, and reports success. onClosing, onClosed and onFailure then either schedule a retry on a
 * HandlerThread, up to 10 attempts, or stop the session through remoteDisconnect. destroyConnect
 * tears everything down under the lock. isStop, isConnected, the OkHttp client, the socket and the
 * ping handler live in the companion object, so every instance shares them.
 */
package com.sdk.cphone.ws

import android.os.Handler
import android.os.HandlerThread
import com.sdk.cphone.util.RandomStringUtils
import com.sdk.cphone.ws.packet.BaseProtocolPacket
import com.tencent.mars.xlog.Log
import java.io.EOFException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import javax.net.ssl.SSLException
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocketListener
import okio.ByteString
import org.apache.http.conn.ConnectTimeoutException

abstract class WebSocket : WebSocketListener(), PacketInterceptor,
    ConnectListener {
    /**
     * Held by createConnect and destroyConnect so that building and tearing down the client cannot
     * interleave.
     */
    protected val lock: ReentrantLock = ReentrantLock()
    private var retryHandler: Handler? = null
    private var retryThread: HandlerThread? = null
    /**
     * Holds at most MAX_QUEUE_SIZE (200) frames; callers use offer, so a full queue rejects the
     * frame instead of blocking.
     */
    protected var byteQueue: LinkedBlockingQueue<ByteArray>? = LinkedBlockingQueue<ByteArray>(MAX_QUEUE_SIZE)
    /**
     * Holds at most MAX_BYTE_QUEUE_SIZE (100) packets; once full, further pushPacket calls are
     * dropped without notice.
     */
    protected var packetQueue: LinkedBlockingQueue<BaseProtocolPacket>? = LinkedBlockingQueue<BaseProtocolPacket>(MAX_BYTE_QUEUE_SIZE)
    protected var stringTransferThreadExecutor: ExecutorService? = null
    protected var byteTransferThreadExecutor: ExecutorService? = null
    /**
     * Counts attempts since the last successful open. A value above zero at onOpen selects
     * onRetryConnectSuccess, and resetRetryConnect then sets it back to 0.
     */
    protected var retryConnectCount: Int = 0
    private var maxRetryConnectCount: Int = 10
    /**
     * Delay in milliseconds applied to every retry after the first.
     */
    private val retryConectDelay = 1000L


    /**
     * Written on the OkHttp callback thread in onOpen and read by the packet send loop, hence
     * volatile.
     */
    @Volatile
    protected var sessionId: String? = null
    /**
     * Running totals for one 5-second sampling window of the OkHttp send backlog.
     */
    private var backlogSum = 0L
    private var backlogMax = 0L
    private var backlogCount = 0
    private var backlogWindowStart = 0L

    /**
     * Example: samples of 100, 300 and 200 bytes in one window give sum 600 and max 300. The
     * sample arriving at least 5000 ms after the window opened logs avg=200B max=300B n=3 (integer
     * division), then resets the counters and starts a new window. Access is synchronized on this
     * because frames can be pushed from several threads.
     */
    private fun sampleBacklog(bytes: Long) {
        val now = System.currentTimeMillis()
        synchronized(this) {
            if (backlogWindowStart == 0L) backlogWindowStart = now
            backlogCount++
            backlogSum += bytes
            if (bytes > backlogMax) backlogMax = bytes
            // The closing sample is counted before the log, so it belongs to the window it ends.
            if (now - backlogWindowStart >= 5000L) {
                android.util.Log.i(TAG, "WSSTAT okhttp backlog avg=" + (backlogSum / backlogCount) + "B max=" + backlogMax + "B n=" + backlogCount)
                backlogCount = 0; backlogSum = 0L; backlogMax = 0L; backlogWindowStart = now
            }
        }
    }
    /**
     * Called after a successful open, so a later drop starts counting from 1 again, with no delay.
     */
    private fun resetRetryConnect() {
        retryConnectCount = 0
        closeRetryTask()

    }

    /**
     * Drops any pending reconnect runnable, lets the looper finish, and waits at most
     * THEAD_QUIT_WAIT (1 s) for the thread. The handler is nulled so the next retryConnection
     * builds a fresh thread.
     */
    private fun closeRetryTask() {
        Log.i(TAG, "stop Retry task." + sessionId)
        try {
            if (retryHandler != null) {
                retryHandler!!.removeCallbacksAndMessages(null)
            }
            retryHandler = null
            if (retryThread != null) {
                retryThread!!.quitSafely()
            }
            if (retryThread != null) {
                retryThread!!.join(THEAD_QUIT_WAIT)
            }
            retryThread = null
        } catch (e: InterruptedException) {
            android.util.Log.e(TAG, "closeRetryTask", e)
        }
    }

    /**
     * Example: the first call raises the count from 0 to 1 and reconnects with no delay; the
     * second raises it to 2 and waits 1000 ms. Once the count reaches 10, the next call logs the
     * failure and calls retryConnectFail without resetting the count. Once isStop is set, nothing
     * is scheduled.
     */
    private fun retryConnection() {
        if (isStop.get()) {
            return
        }
        if (retryConnectCount < maxRetryConnectCount) {
            retryConnectCount++
            val finalConnectCount = retryConnectCount.toLong()
            Log.i(TAG, "Retry connect, count:" + retryConnectCount)
            // The retry thread is created lazily and reused for every attempt until closeRetryTask
            // stops it.
            if (retryHandler == null) {
                retryThread = HandlerThread("retryThread")
                retryThread!!.start()
                retryHandler = Handler(retryThread!!.looper)
            }
            val delay = if (finalConnectCount == 1L) 0L else retryConectDelay
            android.util.Log.i(TAG, "retry connect delay:" + delay)
            // reconnect runs on the retry thread, not on the OkHttp callback thread.
            retryHandler?.postDelayed({
                android.util.Log.i(TAG, "isStop:" + isStop)
                reconnect()
            }, delay)
        } else {
            Log.e(TAG, "Retry connect failed, count:" + retryConnectCount)
            retryConnectFail()
        }
    }

    /**
     * Set when a ping packet is queued, not when it is sent; cleared by closePingTimer.
     */
    protected var prePingTime: Long? = null
    protected var preOnPingTime: Long? = null
    /**
     * Cancels the pending ping, stops the ping looper and waits up to 1 s for its thread, leaving
     * both references null so setupPingTimer can rebuild them.
     */
    private fun closePingTimer() {
        Log.i(TAG, "stop ping task." + sessionId)
        try {
            prePingTime = null
            if (pingTimeoutHandler != null) {
                pingTimeoutHandler!!.removeCallbacksAndMessages(null)
            }
            if (pingTimeoutHandler != null) {
                pingTimeoutHandler!!.looper.quitSafely()
            }
            pingTimeoutHandler = null
            if (pingHandlerThread != null) {
                pingHandlerThread!!.quitSafely()
            }
            if (pingHandlerThread != null) {
                pingHandlerThread!!.join(THEAD_QUIT_WAIT)
            }
            pingHandlerThread = null
        } catch (e: InterruptedException) {
            android.util.Log.e(TAG, "关闭ping 定时任务失败", e)
        }
    }

    /**
     * The thread and handler are built only once; execPingTask then schedules the first ping
     * PING_INTERVAL later.
     */
    private fun setupPingTimer() {
        Log.i(TAG, "setup ping task.")
        if (pingHandlerThread == null) {
            pingHandlerThread = HandlerThread("pingHandler")
            pingHandlerThread!!.start()
            pingTimeoutHandler = Handler(pingHandlerThread!!.looper)
        }
        execPingTask()
    }

    /**
     * Does nothing for an unknown name. Otherwise it cancels the runnable, stops the task's thread
     * with a 1-second wait and removes both map entries, so a cancelled connect timeout can no
     * longer fire.
     */
    protected fun removeTimeoutTask(taskName: String) {
        if (timeoutHandlerContainer.containsKey(taskName)) {
            Log.i(TAG, "removeTimeoutTask:$taskName")
            val handler = timeoutHandlerContainer[taskName]
            handler?.removeCallbacksAndMessages(null)
            try {
                if (timeoutThreadContainer[taskName] != null) {
                    timeoutThreadContainer[taskName]!!.quitSafely()
                }
                if (timeoutThreadContainer[taskName] != null) {
                    timeoutThreadContainer[taskName]!!.join(THEAD_QUIT_WAIT)
                }
            } catch (e: InterruptedException) {
                android.util.Log.e(TAG, "关闭超时任务失败", e)
            }
            timeoutHandlerContainer.remove(taskName)
            timeoutThreadContainer.remove(taskName)
        }
    }



    /**
     * Each loop checks isConnected only between items, and take() blocks while its queue is empty.
     * A loop parked in take() ends when shutdownNow interrupts it in destroyConnect.
     */
    private fun startConsumeQueue() {
        Log.i(
            TAG, "start consuming message queue. isConnected:" + isConnected + ", sessionId:" + sessionId + ",timestamp:" + System.currentTimeMillis()
        )
        android.util.Log.i(TAG, "startConsumeQueue: " + System.currentTimeMillis())
        if (stringTransferThreadExecutor != null) {
            stringTransferThreadExecutor!!.submit {
                while (isConnected.get()) {
                    if (packetQueue != null) {
                        // Packets queued before the socket opened wait here and go out in order
                        // once this loop starts.
                        val protocolPacket = packetQueue!!.take()
                        android.util.Log.i(TAG, "queue consume: " + System.currentTimeMillis())
                        // Each packet is stamped with the current connection's id just before
                        // beforeSend, including packets queued during an earlier connection.
                        protocolPacket.sessionId = sessionId
                        beforeSend(protocolPacket!!)
                        val data = protocolPacket.toJSON()
                        Log.i(
                            TAG, "Send Data:" + data + ", timestamp:" + System.currentTimeMillis()
                        )

                        // If the socket is gone, the packet is skipped but afterSend still runs;
                        // the Boolean result of send is ignored.
                        webSocketClient?.send(data)
                        afterSend(protocolPacket)
                    }
                }
            }
        }

        if (byteTransferThreadExecutor != null) {
            byteTransferThreadExecutor!!.submit {
                while (isConnected.get()) {
                    if (byteQueue != null) {
                        val data = byteQueue!!.take()
                        // The dequeued array is copied and wrapped in an okio ByteString, then
                        // sent as a binary message.
                        val sendData = data.copyOf(data.size)
                        val byteString = ByteString.of(*sendData)
                        webSocketClient?.send(byteString)
                    }
                }
            }
        }
    }

    /**
     * Usable before the connection opens; the offer result is discarded, so a full queue silently
     * loses the packet.
     */
    fun pushPacket(protocolPacket: BaseProtocolPacket) {
        Log.i(
            TAG,
            "Put [" + protocolPacket.cmdCode + "] into the transmission queue."
        )
        if (packetQueue != null) {
            packetQueue!!.offer(protocolPacket)
        }
    }

    /**
     * 视频帧/二进制 发送。okhttp 写缓冲区积压超过 MAX_SEND_BUFFER_BYTES 时清空待发队列并丢弃本帧。
     *
     * @return true 表示已入队待发，false 表示被丢弃或队列已满
     */
    fun pushPacket(byteData: ByteArray): Boolean {
        // OkHttp reports the bytes queued on the socket but not yet transmitted; this is 0 when
        // there is no socket.
        val bufSize = webSocketClient?.queueSize() ?: 0L
        sampleBacklog(bufSize)
        // Example: 1,500,000 queued bytes exceed 1,048,576, so every waiting frame and this one
        // are dropped. The warning is logged at most once per second through lastDropLogTime.
        if (webSocketClient != null && bufSize > MAX_SEND_BUFFER_BYTES) {
            val now = System.currentTimeMillis()
            if (now - lastDropLogTime > 1000L) {
                lastDropLogTime = now
                Log.w(TAG, "WebSocket 发送缓冲区超限 (" + bufSize + " bytes), 丢弃视频帧")
            }
            byteQueue?.clear()
            return false
        }
        return if (byteQueue != null) byteQueue!!.offer(byteData) else false
    }

    /**
     * isStop is set before connectFail so that close or failure callbacks arriving later do not
     * start a retry.
     */
    private fun remoteDisconnect() {
        //远程断开
        isStop.set(true)
        connectFail(502009)
    }

    fun destroyConnect() {
        Log.i(TAG, "begin destroyConnect $sessionId.")
        lock.lock()
        try {
            // Timeout tasks are cleared first so the connect timeout cannot fire in the middle of
            // teardown.
            clearTimeoutTask()
            // Clearing isConnected before the executors shut down makes the send loops exit at
            // their next check.
            isConnected.set(false)
            closeRetryTask()
            closePingTimer()
            if (webSocketClient != null) {
                // cancel releases the socket at once and discards its queued messages.
                webSocketClient!!.cancel()
            }
            if (webSocketClient != null) {
                webSocketClient!!.close(NORMAL_CLOSE, "normal")
            }
            webSocketClient = null
            closeClient()
            if (stringTransferThreadExecutor != null) {
                // shutdownNow interrupts a send loop blocked in take().
                stringTransferThreadExecutor!!.shutdownNow()
            }
            stringTransferThreadExecutor = null
            if (byteTransferThreadExecutor != null) {
                byteTransferThreadExecutor!!.shutdownNow()
            }
            byteTransferThreadExecutor = null
            if (packetQueue != null) {
                packetQueue!!.clear()
            }
            if (byteQueue != null) {
                byteQueue!!.clear()
            }
        } catch (e: Exception) {
            Log.e(TAG, "destroyConnect error: $e")
        } finally {
            if (webSocketClient != null) {
                webSocketClient!!.close(NORMAL_CLOSE, "normal")
            }
            webSocketClient = null
            // The finally block always leaves the session stopped and disconnected and always
            // releases the lock, even if a step above throws.
            isStop.set(true)
            isConnected.set(false)
            lock.unlock()
            Log.i(TAG, "destroyConnect end.$sessionId")
        }
    }

    /**
     * Stops OkHttp's dispatcher threads, evicts pooled connections and closes the cache if one
     * exists. The client is nulled so the next createConnect builds a new one.
     */
    private fun closeClient() {
        if (client != null) {
            client!!.dispatcher.executorService.shutdownNow()
            client!!.connectionPool.evictAll()
            client!!.cache?.close()
        }
        client = null
    }

    /**
     * newWebSocket connects asynchronously and reports back through this object's listener
     * methods. The 30-second timeout calls connectTimeout unless onOpen or onFailure removes it
     * first.
     */
    fun createConnect(url: String) {
        lock.lock()
        try {
            Log.i(TAG, "createConnect.")
            sessionId = null
            isStop.set(false)
            serverUrl = url
            createTimeoutTask(TIMEOUT_WS_CONNECT, WS_CONNECT_DELY) { connectTimeout() }
            val request: Request = Request.Builder().url(url).build()
            // Read and connect timeouts are both 5 seconds.
            val builder: OkHttpClient.Builder = OkHttpClient.Builder()
                .readTimeout(CONNECT_TIME, TimeUnit.SECONDS)
                .connectTimeout(READ_TIME, TimeUnit.SECONDS)
            client = builder.build()
            webSocketClient = client!!.newWebSocket(request, this@WebSocket)
            // Executors are created only when absent, so fresh ones appear after destroyConnect
            // has nulled them.
            if (stringTransferThreadExecutor == null) {
                stringTransferThreadExecutor = Executors.newSingleThreadExecutor()
            }
            if (byteTransferThreadExecutor == null) {
                byteTransferThreadExecutor = Executors.newSingleThreadExecutor()
            }
        } catch (e: Exception) {
            // An exception while building the request or client cancels the timer and reports
            // through connectTimeout at once.
            Log.e(TAG, "createConnect error: $e")
            removeTimeoutTask(TIMEOUT_WS_CONNECT)
            connectTimeout()
        } finally {
            lock.unlock()
        }
    }

    /**
     * Each call schedules exactly one ping; the runnable does not reschedule itself, so later
     * pings need further calls. Nothing is scheduled while stopped or disconnected.
     */
    fun execPingTask() {
        if (isStop.get() || !isConnected.get()) {
            Log.e(TAG, "stopStream, ignore oping.")
            return
        }
        if (pingTimeoutHandler != null) {
            pingTimeoutHandler!!.postDelayed({
                if (pingTimeoutHandler != null) {
                    // When the ping runs, any other pings still pending on the handler are
                    // cancelled, so at most one fires.
                    pingTimeoutHandler!!.removeCallbacksAndMessages(null)
                }
                val protocolPacket = BaseProtocolPacket(
                    "ping"
                )
                pushPacket(protocolPacket)
                prePingTime = System.currentTimeMillis()
            }, PING_INTERVAL)
        }
    }

    /**
     * isConnected is set before setupPingTimer and startConsumeQueue because both bail out or exit
     * when it is false. The success hook is chosen before resetRetryConnect clears the count, and
     * the connect timeout is removed last.
     */
    override fun onOpen(webSocket: okhttp3.WebSocket, response: Response) {
        super.onOpen(webSocket, response)
        // Each successful open gets a new random 12-character alphanumeric id.
        sessionId = RandomStringUtils.randomAlphanumeric(12)
        Log.i(
            TAG, "is open, Start processing the message queue. sessionId:$sessionId"
        )
        isConnected.set(true)
        setupPingTimer()
        startConsumeQueue()
        if (retryConnectCount > 0) {
            onRetryConnectSuccess()
        } else {
            onConnectSuccess()
        }
        resetRetryConnect()
        removeTimeoutTask(TIMEOUT_WS_CONNECT)
    }

    override fun onMessage(webSocket: okhttp3.WebSocket, text: String) {
        super.onMessage(webSocket, text)
        Log.i(TAG, "onMessage: $text")
    }

    override fun onMessage(webSocket: okhttp3.WebSocket, bytes: ByteString) {
        super.onMessage(webSocket, bytes)
        Log.i(TAG, "onMessage bytes: " + bytes.size)
    }

    /**
     * A server close with code 1013 stops the session through remoteDisconnect. Code 1000 while
     * not stopped triggers a retry. Any other code only stops the ping timer and clears
     * isConnected here.
     */
    override fun onClosing(webSocket: okhttp3.WebSocket, code: Int, reason: String) {
        super.onClosing(webSocket, code, reason)
        Log.i(TAG, "onClosing, code:$code, reason:$reason")
        closePingTimer()
        isConnected.set(false)
        if (code == CLOSE_REASON_BLACKLIST) {
            remoteDisconnect()
        } else if (code == NORMAL_CLOSE && !isStop.get()) {
            Log.i(TAG, "onClosing try retryConnection..")
            retryConnection()
        }
    }

    /**
     * Code 1013 marks the session stopped; 1000 needs nothing more; any other code goes to
     * retryConnection.
     */
    override fun onClosed(webSocket: okhttp3.WebSocket, code: Int, reason: String) {
        super.onClosed(webSocket, code, reason)
        Log.i(TAG, "onClosed, code:$code, reason:$reason")
        if (code == CLOSE_REASON_BLACKLIST) {
            isStop.set(true)
        } else if (code != NORMAL_CLOSE) {
            //异常断开需要重连
            retryConnection()
        }
    }

    /**
     * The connect timeout is removed even when the failure is ignored because the session is
     * stopped.
     */
    override fun onFailure(
        webSocket: okhttp3.WebSocket,
        t: Throwable,
        response: Response?
    ) {
        super.onFailure(webSocket, t, response)
        android.util.Log.e(TAG, "onFailure", t)
        Log.e(TAG, "onFailure:$t")
        removeTimeoutTask(TIMEOUT_WS_CONNECT)
        if (isStop.get()) {
            Log.i(TAG, "isStop onFailure ignore.")
            return
        }
        // Socket, DNS, EOF, timeout and SSL errors are retried; any other throwable ends the
        // session with code 502009.
        if (t is SocketException || t is UnknownHostException || t is EOFException || t is SocketTimeoutException || t is ConnectTimeoutException || t is SSLException) {
            isConnected.set(false)
            Log.i(TAG, "SocketException try retryConnection..")
            retryConnection()
        } else {
            android.util.Log.w(TAG, "ignore ex:" + t.javaClass.simpleName)
            remoteDisconnect()
        }
    }

    /**
     * Companion fields are shared by every instance, so all subclasses use one client, one socket
     * and one set of flags.
     */
    companion object {
        @JvmStatic
        protected var isStop: AtomicBoolean = AtomicBoolean(false)

        //是否和服务端建立连接
        @JvmStatic
        protected var isConnected: AtomicBoolean = AtomicBoolean(false)
        private val TAG = WebSocket::class.java.simpleName
        private var client: OkHttpClient? = null
        private var webSocketClient: okhttp3.WebSocket? = null
        private var pingHandlerThread: HandlerThread? = null

        /**
         * Delay in milliseconds between scheduling and queueing a ping.
         */
        private const val PING_INTERVAL: Long = 10000L
        private var pingTimeoutHandler: Handler? = null

        private const val NORMAL_CLOSE = 1000 //正常关闭
        private const val THEAD_QUIT_WAIT = 1000L

        private const val CONNECT_TIME = 5L
        private const val READ_TIME = 5L

        /**
         * A close with this code ends the session without any retry.
         */
        private const val CLOSE_REASON_BLACKLIST = 1013
        private const val MAX_QUEUE_SIZE = 200
        private const val MAX_BYTE_QUEUE_SIZE = 100
        // WebSocket 已排队但尚未写进 socket 的字节上限
        private const val MAX_SEND_BUFFER_BYTES = 1L * 1024 * 1024
        /**
         * Time of the last dropped-frame warning, shared by all instances.
         */
        @Volatile private var lastDropLogTime = 0L
    }

    /**
     * Map key for the connect timeout task.
     */
    private val TIMEOUT_WS_CONNECT = "wsConnectTimeout"

    /**
     * The connect timeout is 30 seconds.
     */
    private val WS_CONNECT_DELY = 30 * 1000L

    private var serverUrl: String? = null


    /**
     * The maps hold at most one handler and one thread per task name; each task runs on its own
     * HandlerThread.
     */
    private val timeoutHandlerContainer = ConcurrentHashMap<String, Handler>()

    private val timeoutThreadContainer = ConcurrentHashMap<String, HandlerThread>()


    /**
     * timestamp is a delay in milliseconds, not a clock time. An existing task with the same name
     * is replaced first. The thread stays alive after the runnable runs until removeTimeoutTask
     * stops it.
     */
    protected fun createTimeoutTask(taskName: String, timestamp: Long, runnable: Runnable) {
        removeTimeoutTask(taskName)
        Log.i(TAG, "createTimeoutTask: $taskName")
        val handlerThread = HandlerThread(taskName)
        handlerThread.start()
        val tinyHandler = Handler(handlerThread.looper)
        tinyHandler.postDelayed(runnable, timestamp)
        timeoutHandlerContainer[taskName] = tinyHandler
        timeoutThreadContainer[taskName] = handlerThread
    }

    private fun clearTimeoutTask() {
        try {
            // Removing entries while iterating a ConcurrentHashMap is allowed, so every task
            // present when the loop starts is removed.
            for ((key, _) in timeoutHandlerContainer) {
                removeTimeoutTask(key)
            }
        } catch (e: Exception) {
            Log.e(TAG, "clearTimeoutTask Error: $e")
        }
    }

}
