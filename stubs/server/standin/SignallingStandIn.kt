// Stand-in for a cloud phone's stream service (the signalling server the SDK registers on; it runs
// beside the cloud phones, so it is not rebuilt): a WebSocket server on this machine (OkHttp's
// MockWebServer) speaking the SDK's messages in its order and answering from each session's state.
package standin

import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.SocketException
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.DeflaterOutputStream
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.internal.ws.RealWebSocket
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import org.json.JSONObject
import org.webrtc.DataChannel

/**
 * Play tokens come from [issue] (the play-auth answer). A connection registers with one: an unknown
 * token is refused with onRegister errCode 10102, a phone past its expiry ([expiryOf]) with 10105.
 * A second client registering on the same phone takes it over: the first gets onError 10100 and is
 * closed with 1013. A session that sends nothing but pings for its noOpsTime gets onError 10101. startStream (after pullLicense when [banStart] is set) is answered with the offer (zlib and
 * Base64 when [sdpCompress] is 1) and, once the answer is in, a candidate; ping with onPing;
 * setPlayParams with onSetPlayParams; setResolution keeps the phone's [clarity] and is acknowledged with onSetPlayParams; a clipboard_copy systemEvent sets the phone's [clipboard]; a permissionStatus (1 take back, 3 give up) is kept in [control]; the gateway a phone registered through is kept in [gateway]; closeChannel closes with 1000; a line probe's {"cmd":"ping"}
 * is echoed; each binary media frame leaves its code in [media]. Every client message, and each text message on the session's DataChannel (key events, sensor samples), is kept in
 * [received]; [push], [drop] and [close] act on a phone's live connection.
 */
class SignallingStandIn(private val expiryOf: (Long) -> Long?) {
    class Grant(val userId: Long, val instanceId: Long)

    inner class Session : WebSocketListener() {
        lateinit var socket: WebSocket
        var instanceId = 0L
        var noOpsTime = 0
        var lastInput = System.currentTimeMillis()
        var streaming = false
        /** The host name the client connected to (its line's gateway). */
        var host = ""
        val iceUfrag = UUID.randomUUID().toString().take(8)

        override fun onOpen(webSocket: WebSocket, response: Response) {
            socket = webSocket
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val json = JSONObject(text)
            // a line probe (NetLineTool) gets its ping back as it is
            if (json.optString("cmd") == "ping") {
                webSocket.send(text)
                return
            }
            received.add(json)
            synchronized(this@SignallingStandIn) { answer(this, json) }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            if (bytes.size >= 4) media.add(bytes.asByteBuffer().int)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            synchronized(this@SignallingStandIn) { live.values.remove(this) }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            synchronized(this@SignallingStandIn) { live.values.remove(this) }
        }

        fun send(cmdCode: String, vararg fields: Pair<String, Any?>) =
            socket.send(JSONObject().put("cmdCode", cmdCode).apply { fields.forEach { put(it.first, it.second) } }.toString())
    }

    private val server = MockWebServer()
    private val grants = mutableMapOf<String, Grant>()
    /** The registered connection of each phone. */
    private val live = mutableMapOf<Long, Session>()
    val received: MutableList<JSONObject> = CopyOnWriteArrayList()
    /** The code of each media frame the clients sent (10 AAC, 11 H.264, 12 H.265, 13 picture). */
    val media: MutableList<Int> = CopyOnWriteArrayList()
    /** Connections opened so far (each retry of the SDK is one). */
    @Volatile var connections = 0
        private set
    var version = 1001027L
    var sdpCompress = 1
    var banStart = false
    /** With [banStart], how long the license takes to come (pullLicense). */
    var licenseDelay = 500L
    /** Commands received and left unanswered, as a stalled server leaves them. */
    val ignored = mutableSetOf<String>()

    /** Each phone's clarity level, as its last setResolution left it. */
    val clarity = mutableMapOf<Long, Int>()
    /** Each phone's clipboard text, as the client last sent it. */
    val clipboard = mutableMapOf<Long, String>()
    /** Each phone's last control answer from its client (permissionStatus: 1 took it back, 3 gave it up). */
    val control = mutableMapOf<Long, Int>()
    /** Each phone's gateway, as the host name its registered connection came in on. */
    val gateway = mutableMapOf<Long, String>()

    val port get() = server.port
    @Volatile private var stopped = false

    fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                connections++
                return MockResponse().withWebSocketUpgrade(Session().apply { host = request.getHeader("Host").orEmpty().substringBeforeLast(':') })
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        DataChannel.farEnd = { received.add(JSONObject(String(it))) }
        Thread({
            while (!stopped) {
                Thread.sleep(200)
                synchronized(this) { live.values.filter { it.noOpsTime > 0 && System.currentTimeMillis() - it.lastInput > it.noOpsTime * 1000L } }
                    .forEach { refuse(it, 10101, "no operation for ${it.noOpsTime}s", close = false) }
            }
        }, "signalling-idle").apply { isDaemon = true; start() }
    }

    fun shutdown() {
        stopped = true
        DataChannel.farEnd = null
        server.shutdown()
    }

    @Synchronized
    fun issue(userId: Long, instanceId: Long): String = UUID.randomUUID().toString().also { grants[it] = Grant(userId, instanceId) }

    @Synchronized
    fun push(instanceId: Long, cmdCode: String, vararg fields: Pair<String, Any?>) = live[instanceId]?.send(cmdCode, *fields) ?: false

    /** The connection breaks without a close handshake, as a lost network does. */
    @Synchronized
    fun drop(instanceId: Long) = (live.remove(instanceId)?.socket as? RealWebSocket)?.failWebSocket(SocketException("dropped"), null)

    @Synchronized
    fun close(instanceId: Long, code: Int, reason: String) = live.remove(instanceId)?.socket?.close(code, reason)

    private fun refuse(session: Session, errCode: Int, msg: String, close: Boolean = true) {
        session.send("onError", "errCode" to errCode, "errorMsg" to msg)
        if (close) session.socket.close(1013, msg)
        synchronized(this) { live.values.remove(session) }
    }

    private fun answer(session: Session, json: JSONObject) {
        val cmd = json.optString("cmdCode")
        if (cmd != "ping") session.lastInput = System.currentTimeMillis()
        if (cmd in ignored) return
        when (cmd) {
            "register" -> register(session, json)
            "ping" -> session.send("onPing", "time" to System.currentTimeMillis())
            "setResolution" -> {
                clarity[session.instanceId] = json.getJSONObject("params").getInt("level")
                session.send("onSetPlayParams", "errCode" to 0, "errorMsg" to "")
            }
            "systemEvent" -> json.getJSONObject("data").takeIf { it.optString("opType") == "clipboard_copy" }
                ?.let { clipboard[session.instanceId] = it.getString("text") }
            "permissionStatus" -> control[session.instanceId] = json.getInt("status")
            "setPlayParams" -> session.send("onSetPlayParams", "errCode" to 0, "errorMsg" to "")
            "startStream" -> if (live[session.instanceId] === session) {
                session.streaming = true
                val offer = offer(session)
                session.send("sendSdp", "sdp" to if (sdpCompress == 1) compress(offer) else offer)
            }
            // the phone's candidate answers the client's, as the connection needs both
            "sendCandidate" -> if (session.streaming) session.send("sendCandidate", "candidate" to JSONObject()
                .put("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 ${server.port} typ host generation 0")
                .put("sdpMid", "0").put("sdpMLineIndex", 0).toString())
            "stopStream" -> session.streaming = false
            "closeChannel" -> session.socket.close(1000, "normal")
        }
    }

    private fun register(session: Session, json: JSONObject) {
        val grant = grants[json.optString("token")]
        val expiry = grant?.let { expiryOf(it.instanceId) }
        when {
            grant == null || grant.instanceId != json.optLong("insId") || grant.userId != json.optLong("userId") ->
                session.send("onRegister", "errCode" to 10102, "errorMsg" to "token invalid")
            expiry == null || expiry < System.currentTimeMillis() ->
                session.send("onRegister", "errCode" to 10105, "errorMsg" to "the cloud phone has expired")
            else -> {
                session.instanceId = grant.instanceId
                session.noOpsTime = json.optInt("noOpsTime")
                gateway[grant.instanceId] = session.host
                live.put(grant.instanceId, session)?.takeIf { it !== session }?.let { refuse(it, 10100, "another client took control") }
                session.send("onRegister", "errCode" to 0, "errorMsg" to "", "sdpCompress" to sdpCompress, "version" to version,
                    "banStart" to if (banStart) 1 else 0, "instanceId" to grant.instanceId, "controlStatus" to 1)
                if (banStart) Thread {
                    Thread.sleep(licenseDelay)
                    synchronized(this) { if (live[grant.instanceId] === session) session.send("pullLicense") }
                }.apply { isDaemon = true; start() }
            }
        }
    }

    private fun offer(session: Session) = listOf(
        "v=0", "o=- ${System.currentTimeMillis()} 2 IN IP4 127.0.0.1", "s=-", "t=0 0", "a=group:BUNDLE 0 1 2",
        "m=video 9 UDP/TLS/RTP/SAVPF 96", "c=IN IP4 0.0.0.0", "a=mid:0", "a=ice-ufrag:${session.iceUfrag}", "a=setup:actpass",
        "a=sendonly", "a=rtpmap:96 H264/90000",
        "m=audio 9 UDP/TLS/RTP/SAVPF 111", "c=IN IP4 0.0.0.0", "a=mid:1", "a=setup:actpass", "a=sendonly", "a=rtpmap:111 opus/48000/2",
        "m=application 9 UDP/DTLS/SCTP webrtc-datachannel", "c=IN IP4 0.0.0.0", "a=mid:2", "a=setup:actpass", ""
    ).joinToString("\r\n")

    private fun compress(text: String): String = Base64.getEncoder().encodeToString(
        ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { it.write(text.toByteArray()) } }.toByteArray())
}
