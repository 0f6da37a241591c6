// Stand-in for the cloud-client API server (it runs and commands the cloud phones, so it is not
// rebuilt): a small in-memory server that answers the endpoints the app calls, computing each
// reply from the request and its state.
package standin

import com.google.gson.Gson
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import java.awt.image.BufferedImage
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/**
 * Answers with the envelope {code, msg, data, ts}; [SUCCESS] (200) on success, another code and a
 * msg otherwise. Paths are matched by suffix, so a path prefix in front of them is tolerated; calls
 * with a blank path (`@POST("")`) are told apart by their form fields. State is plain properties
 * that tests read and change. Relative URLs in the state ("/standin/...") are answered as absolute
 * URLs on this server, which also serves those images, pages and the APK.
 */
class CloudApiStandIn {

    data class Account(val userId: Long, val acctNo: String, var nickname: String)
    data class Session(val userId: Long, val token: String, val refreshToken: String, val loginType: String, val loginTime: Long)
    data class Picture(val id: String, val maxTimePerDay: Int = 2, val interactType: String = "display",
                       val jumpLink: String = "", val jumpPage: String = "")
    data class Message(val id: Long, val userId: Long, val title: String, val content: String, val createTime: Long,
                       val popup: Boolean = false, val picUrl: String? = null, val picUrlLink: String? = null, var read: Boolean = false)
    data class ClientVersion(val versionCode: Int, val versionDesc: String, val forceUpdate: Boolean = false,
                             val updateUrl: String = "/standin/apk/app.apk")
    /** A tracked event: its name and every text field it came with (a file part as "name (N bytes)"). */
    data class TrackedEvent(val name: String, val fields: Map<String, String>)

    class Call(val request: RecordedRequest, val fields: Map<String, String>)

    private val server = MockWebServer()
    private val gson = Gson()
    var baseUrl = ""
        private set

    val accounts = mutableMapOf(10001L to Account(10001L, "demo@example.com", "Demo"))
    /** Valid access tokens and refresh tokens, each mapped to its session; a refresh token stays good until its session is logged out or revoked. */
    val tokens = mutableMapOf<String, Session>()
    val refreshTokens = mutableMapOf<String, Session>()
    private val expiredTokens = mutableSetOf<String>()
    val adverts = mutableMapOf(
        "bootScreen" to mutableListOf(Picture("1")),
        "homePage" to mutableListOf(Picture("2", interactType = "h5", jumpLink = "/standin/page/2.html"))
    )
    val systemConfig = mutableMapOf("trade_sku_max_limit_per_order" to "500", "rms_client_screen_interval" to "5")
    val dictConfig = mutableMapOf(
        "rms_os_version" to mutableListOf(dict("Android 10", "10"), dict("Android 12", "12"), dict("Android 13", "13")),
        "rms_proxy_ip_type" to mutableListOf(dict("Static residential", "1"), dict("Datacenter", "3")),
        "rms_proxy_ip_protocol" to mutableListOf(dict("SOCKS5", "socks5"), dict("HTTP", "http"))
    )
    val bizConfig = mutableMapOf<String, String>()
    var latestVersion = ClientVersion(1041002, "Current release")
    /** Proxy IPs about to expire, per user: a CHECK_PROXY_IP_EXPIRED reminder while not empty. */
    val expiringProxyIps = mutableMapOf(10001L to mutableListOf("203.0.113.10", "203.0.113.11"))
    val messages = mutableListOf<Message>()
    val pushTokens = mutableMapOf<Long, String>()
    val events: MutableList<TrackedEvent> = CopyOnWriteArrayList()

    internal val routes: MutableMap<String, (Call) -> MockResponse> = mutableMapOf(
        "/saas-api/cloud-client/auth/refresh-token" to ::refreshToken,
        "/saas-api/cloud-client/user/page-msg" to ::messagePage,
        "/saas-api/cloud-client/user/unread-count" to ::unreadCount,
        "/saas-api/cloud-client/user/read-user-msg" to ::readMessages,
        "/saas-api/cloud-client/user/reminder" to ::reminders,
        "/saas-api/cloud-client/user/bind-push-token" to ::bindPushToken,
        "/saas-api/cloud-client/config/system-conf" to ::systemConf,
        "/saas-api/cloud-client/config/system-dict" to ::systemDict,
        "/saas-api/cloud-client/config/tenant-biz-config" to ::tenantBizConf,
        "/saas-api/cloud-client/market/client/check-version" to ::checkVersion,
        "/cpBurialPoint/burial/point/report" to ::trackEvent,
    )
    /** Blank-path calls: the first form field found here picks the handler ("" takes those with no
     * fields). Each area's endpoints are added to these two maps by an install function in its own
     * file of this folder. */
    internal val blankRoutes: MutableMap<String, (Call) -> MockResponse> = mutableMapOf(
        "advertType" to ::adverts,
    )

    init {
        installTrackingApi()
        installMessageApi()
        installDeviceApi()
        installBuyingApi()
        installOrdersApi()
        installUserApi()
        installManageApi()
        installUploadApi()
        installPlayerApi()
        installSharingApi()
        installProxyApi()
        val now = System.currentTimeMillis()
        for (i in 1..23) addMessage(10001L, "Notice $i", "Message number $i.", now - i * 6 * HOUR)
        addMessage(10001L, "Maintenance", "The service is maintained tonight.", now - HOUR, popup = true,
            picUrl = "/standin/img/m.png", picUrlLink = "/standin/page/maintenance.html")
    }

    fun start(): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        baseUrl = "http://127.0.0.1:${server.port}"
        return baseUrl
    }

    fun shutdown() = server.shutdown()

    /** Issues a fresh session for an account, as a login does. */
    @Synchronized
    fun login(userId: Long, loginType: String = "ACCOUNT_PASSWORD"): Session {
        require(userId in accounts) { "no account $userId" }
        return issue(userId, loginType)
    }

    /** The user's access tokens stop working: the next authorised call answers [TOKEN_EXPIRED]. */
    @Synchronized
    fun expireToken(userId: Long) {
        tokens.filterValues { it.userId == userId }.keys.forEach { tokens.remove(it); expiredTokens.add(it) }
    }

    /** Drops all of the user's tokens and refresh tokens, so a refresh fails too. */
    @Synchronized
    fun revoke(userId: Long) {
        expireToken(userId)
        refreshTokens.values.removeAll { it.userId == userId }
    }

    @Synchronized
    fun addMessage(userId: Long, title: String, content: String, createTime: Long = System.currentTimeMillis(),
                   popup: Boolean = false, picUrl: String? = null, picUrlLink: String? = null): Message =
        Message((messages.maxOfOrNull { it.id } ?: 0) + 1, userId, title, content, createTime, popup, picUrl, picUrlLink)
            .also { messages.add(it) }

    @Synchronized
    private fun answer(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath ?: "/"
        if (path.startsWith("/standin/")) return asset(path)
        val call = Call(request, bodyFields(request))
        val handler = routes.entries.firstOrNull { path.endsWith(it.key) }?.value
            ?: blankRoutes.entries.firstOrNull { it.key in call.fields }?.value
            ?: blankRoutes[""]?.takeIf { call.fields.isEmpty() }
            ?: return fail(NOT_FOUND, "no such endpoint: $path")
        return try {
            handler(call)
        } catch (e: Exception) {
            fail(SERVER_ERROR, e.toString())
        }
    }

    private fun refreshToken(call: Call): MockResponse {
        val session = refreshTokens[call.fields["refreshToken"].orEmpty()]?.copy(token = UUID.randomUUID().toString())
            ?: return fail(UNAUTHORIZED, "refresh token is invalid or revoked, please log in again")
        tokens[session.token] = session
        return ok(loginBean(session))
    }

    private fun messagePage(call: Call) = withUser(call) { userId ->
        val pageNo = call.fields["pageNo"]?.toInt() ?: 1
        val size = call.fields["size"]?.toInt() ?: 20
        val all = messages.filter { it.userId == userId }.sortedByDescending { it.createTime }
        ok(mapOf(
            "list" to all.drop((pageNo - 1) * size).take(size).map(::messageInfo),
            "page" to mapOf("pageNo" to pageNo, "pageTotal" to (all.size + size - 1) / size, "quantityTotal" to all.size)
        ))
    }

    private fun unreadCount(call: Call) = withUser(call) { userId ->
        ok(mapOf("unreadCount" to messages.count { it.userId == userId && !it.read }))
    }

    private fun readMessages(call: Call) = withUser(call) { userId ->
        val ids = call.fields["msgIds"].orEmpty().split(',').mapNotNull { it.trim().toLongOrNull() }
        messages.filter { it.userId == userId && it.id in ids }.forEach { it.read = true }
        ok(null)
    }

    private fun reminders(call: Call) = withUser(call) { userId ->
        val types = call.fields["remindTypes"].orEmpty().split(',').map { it.trim() }
        val reminders = mutableListOf<Map<String, String>>()
        val ips = expiringProxyIps[userId].orEmpty()
        if ("CHECK_PROXY_IP_EXPIRED" in types && ips.isNotEmpty()) {
            reminders += reminder("CHECK_PROXY_IP_EXPIRED", "Proxy IPs expiring",
                "${ips.size} proxy IP(s) expire soon. Renew them to keep your cloud phones online.", gson.toJson(ips))
        }
        if ("USER_MSG" in types) {
            messages.filter { it.userId == userId && it.popup && !it.read }.forEach {
                val extra = mapOf("id" to it.id, "picUrl" to it.picUrl?.let(::absolute), "picUrlLink" to it.picUrlLink?.let(::absolute))
                reminders += reminder("USER_MSG", it.title, it.content, gson.toJson(extra))
            }
        }
        ok(reminders)
    }

    private fun bindPushToken(call: Call) = withUser(call) { userId ->
        val token = call.fields["pushToken"] ?: return@withUser fail(BAD_REQUEST, "pushToken is required")
        pushTokens[userId] = token
        ok(null)
    }

    private fun systemConf(call: Call) = ok(keys(call, "keys").filter { it in systemConfig }.associateWith { systemConfig[it] })

    private fun systemDict(call: Call) = ok(keys(call, "dictTypes").filter { it in dictConfig }.associateWith { dictConfig[it] })

    private fun tenantBizConf(call: Call) = ok(bizConfig)

    private fun checkVersion(call: Call) = ok(mapOf(
        "versionCode" to latestVersion.versionCode, "versionDesc" to latestVersion.versionDesc,
        "updateUrl" to absolute(latestVersion.updateUrl), "forceUpdate" to latestVersion.forceUpdate
    ))

    private fun adverts(call: Call): MockResponse {
        val advertType = call.fields["advertType"].orEmpty()
        val pictures = adverts[advertType].orEmpty()
        if (pictures.isEmpty()) return ok(emptyList<Any>())
        return ok(listOf(mapOf("advertType" to advertType, "picInfo" to pictures.map {
            mapOf("id" to it.id, "imgUrl" to absolute("/standin/img/${it.id}.png"), "maxTimePerDay" to it.maxTimePerDay,
                "interactType" to it.interactType, "jumpLink" to absolute(it.jumpLink), "jumpPage" to it.jumpPage)
        })))
    }

    private fun trackEvent(call: Call): MockResponse {
        val name = call.fields["event"] ?: return fail(BAD_REQUEST, "event is required")
        events.add(TrackedEvent(name, call.fields))
        return ok(null)
    }

    private fun asset(path: String): MockResponse {
        val name = path.substringAfterLast('/')
        return when {
            path.startsWith("/standin/img/") -> bytes("image/png", png(name))
            path.startsWith("/standin/page/") -> bytes("text/html; charset=utf-8",
                "<html><body><h1>${name.substringBefore('.')}</h1></body></html>".toByteArray())
            path == "/standin/apk/app.apk" -> bytes("application/vnd.android.package-archive", apk())
            else -> MockResponse().setResponseCode(404)
        }
    }

    internal fun withUser(call: Call, block: (Long) -> MockResponse): MockResponse {
        val token = call.request.getHeader("Authorization").orEmpty().removePrefix("Bearer").trim()
        tokens[token]?.let { return block(it.userId) }
        return if (token in expiredTokens) fail(TOKEN_EXPIRED, "token expired") else fail(UNAUTHORIZED, "please log in")
    }

    internal fun issue(userId: Long, loginType: String): Session {
        val session = Session(userId, UUID.randomUUID().toString(), UUID.randomUUID().toString(), loginType, System.currentTimeMillis())
        tokens[session.token] = session
        refreshTokens[session.refreshToken] = session
        return session
    }

    internal fun loginBean(s: Session) = mapOf("userId" to s.userId, "token" to s.token, "refreshToken" to s.refreshToken,
        "loginTime" to s.loginTime, "loginType" to s.loginType)

    private fun messageInfo(m: Message) = mapOf("id" to m.id, "msgTitle" to m.title, "msgContent" to m.content,
        "createTime" to m.createTime, "readFlag" to if (m.read) "1" else "0",
        "picUrl" to m.picUrl?.let(::absolute), "picUrlLink" to m.picUrlLink?.let(::absolute))

    private fun reminder(type: String, title: String, content: String, extraInfo: String) =
        mapOf("remindType" to type, "title" to title, "content" to content, "extraInfo" to extraInfo)

    internal fun keys(call: Call, field: String) = call.fields[field].orEmpty().split(',').map { it.trim() }

    internal fun absolute(url: String) = if (url.startsWith("/")) baseUrl + url else url

    internal fun ok(data: Any?) = envelope(SUCCESS, "success", data)

    internal fun fail(code: Int, msg: String) = envelope(code, msg, null)

    internal fun envelope(code: Int, msg: String, data: Any?) = MockResponse()
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody(gson.toJson(mapOf("code" to code, "msg" to msg, "data" to data, "ts" to System.currentTimeMillis())))

    internal fun bytes(type: String, content: ByteArray) =
        MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(content))

    /** Form fields of an urlencoded body, or the parts of a multipart one. */
    private fun bodyFields(request: RecordedRequest): Map<String, String> {
        val type = request.getHeader("Content-Type") ?: return emptyMap()
        val body = request.body.clone()
        if (type.startsWith("application/x-www-form-urlencoded")) {
            return body.readUtf8().split('&').filter { it.isNotEmpty() }.associate {
                decode(it.substringBefore('=')) to decode(it.substringAfter('=', ""))
            }
        }
        val boundary = type.toMediaType().parameter("boundary") ?: return emptyMap()
        val fields = mutableMapOf<String, String>()
        MultipartReader(body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val name = Regex("\\bname=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: continue
                val fileName = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                fields[name] = if (fileName == null) part.body.readUtf8() else "$fileName (${part.body.readByteArray().size} bytes)"
            }
        }
        return fields
    }

    private fun decode(s: String) = URLDecoder.decode(s, "UTF-8")

    internal fun dict(label: String, value: String) = mapOf("label" to label, "value" to value)

    /** A 64 x 64 PNG whose colours follow from its name. */
    private fun png(name: String): ByteArray {
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        val colour = name.hashCode() and 0xFFFFFF
        for (x in 0 until 64) for (y in 0 until 64) image.setRGB(x, y, if ((x / 8 + y / 8) % 2 == 0) colour else 0xFFFFFF)
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    /** The "APK" of the latest version: a zip naming its version code. */
    private fun apk(): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use {
            it.putNextEntry(ZipEntry("standin-version.txt"))
            it.write("versionCode=${latestVersion.versionCode}\n".toByteArray())
        }
    }.toByteArray()

    companion object {
        const val SUCCESS = 200
        const val BAD_REQUEST = 400
        const val UNAUTHORIZED = 401
        const val NOT_FOUND = 404
        const val SERVER_ERROR = 500
        const val TOKEN_EXPIRED = 1000000008
        private const val HOUR = 3_600_000L
    }
}

/** Manual run: starts the stand-in and prints its base URL. */
fun main() {
    println(CloudApiStandIn().start())
    Thread.currentThread().join()
}
