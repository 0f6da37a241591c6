package standin

import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.WeakHashMap
import okhttp3.mockwebserver.MockResponse

/**
 * The stand-in's proxy IPs: each user's proxies (subscribed ones with a country and an expiry, and
 * the user's own addresses), which phone uses which proxy, and the bind and unbind tasks.
 */
class Proxies {
    /** source: 0 subscribed (bought), 1 the user's own. */
    data class Proxy(val proxyIpId: Long, val userId: Long, var proxyName: String, var protocol: String, var host: String,
                     var port: String, var userName: String = "", var password: String = "", val country: String = "",
                     val source: Int = 1, val expTime: Long = 0, val spuId: Long = 0, val ipType: String = "")
    /** taskType "bind" or "unbind"; failures: phone name to the reason. */
    data class Task(val proxyTaskId: Long, val userId: Long, val taskType: String, val createTime: Long, val total: Int,
                    val failures: Map<String, String>)

    val proxies = mutableListOf<Proxy>()
    /** instanceId to the proxy it goes out through. */
    val bindings = mutableMapOf<Long, Long>()
    val tasks = mutableListOf<Task>()
    var checkTimeoutMillis = 1_000

    fun nextId() = (proxies.maxOfOrNull { it.proxyIpId } ?: 500) + 1

    fun subscribe(userId: Long, country: String, left: Long, ipType: String = "1") = Proxy(nextId(), userId, "", "SOCKS5",
        "203.0.113.${proxies.size + 20}", "1080", country = country, source = 0, expTime = System.currentTimeMillis() + left,
        spuId = 31, ipType = ipType).also { proxies.add(it) }
}

private val allProxies = WeakHashMap<CloudApiStandIn, Proxies>()

internal val CloudApiStandIn.proxies: Proxies get() = synchronized(allProxies) { allProxies.getOrPut(this) { Proxies() } }

internal fun CloudApiStandIn.installProxyApi() {
    proxies.apply {
        subscribe(10001, "US", 20 * Devices.DAY).proxyName = "US office"
        subscribe(10001, "JP", 2 * Devices.DAY)
        subscribe(10001, "DE", 12 * 3_600_000L, "3")
        devices.phones.firstOrNull { it.userId == 10001L }?.let { bindings[it.instanceId] = proxies[0].proxyIpId }
    }
    val base = "/saas-api/cloud-client/instance"
    routes["$base/proxy-ip/page"] = { call -> withUser(call) { proxyPage(call, it) } }
    routes["$base/proxy-ip-countries"] = { call -> withUser(call) { countries(it) } }
    routes["$base/proxy-ip/del"] = { call -> withUser(call) { delete(call, it) } }
    routes["$base/proxy-ip/edit-proxy-name"] = { call -> withUser(call) { rename(call, it) } }
    routes["$base/proxy-ip/save"] = { call -> withUser(call) { save(call, it, null) } }
    routes["$base/proxy-ip/edit"] = { call -> withUser(call) { uid -> save(call, uid, own(call, uid) ?: return@withUser fail(CloudApiStandIn.NOT_FOUND, "No such proxy")) } }
    routes["$base/proxy-ip/check"] = { call -> withUser(call) { check(call, it) } }
    routes["$base/proxy-ip/instance-proxy-detail"] = { call -> withUser(call) { detail(call, it) } }
    routes["$base/proxy-ip/bind-instance"] = { call -> withUser(call) { bind(call, it) } }
    routes["$base/proxy-ip/unbind-instance"] = { call -> withUser(call) { unbind(call, it) } }
    routes["$base/proxy-ip/task-page"] = { call -> withUser(call) { taskPage(call, it) } }
    routes["$base/proxy-ip/task-detail"] = { call -> withUser(call) { taskDetail(call, it) } }
}

private fun CloudApiStandIn.own(call: CloudApiStandIn.Call, userId: Long) =
    proxies.proxies.firstOrNull { it.userId == userId && it.proxyIpId == call.fields["proxyIpId"]?.toLongOrNull() }

private fun CloudApiStandIn.bean(p: Proxies.Proxy) = mapOf("proxyIpId" to p.proxyIpId, "proxyName" to p.proxyName,
    "protocol" to p.protocol, "host" to p.host, "port" to p.port, "userName" to p.userName, "password" to p.password,
    "country" to p.country, "source" to p.source, "leftTime" to if (p.source == 0) maxOf(0, p.expTime - System.currentTimeMillis()) else 0,
    "bindInstanceCount" to proxies.bindings.values.count { it == p.proxyIpId }, "spuId" to p.spuId, "ipType" to p.ipType)

/** The user's proxies by source (1 subscribed, 2 own), regions (comma-separated), time left under leftTimeLt ms and keyword. */
private fun CloudApiStandIn.proxyPage(call: CloudApiStandIn.Call, userId: Long): MockResponse {
    val source = call.fields["source"]?.toIntOrNull() ?: 0
    val regions = keys(call, "regionName").filter { it.isNotEmpty() }
    val leftLt = call.fields["leftTimeLt"]?.toLongOrNull() ?: 0
    val keyword = call.fields["keyword"].orEmpty()
    val now = System.currentTimeMillis()
    val all = proxies.proxies.filter {
        it.userId == userId && (source == 0 || it.source == source - 1) && (regions.isEmpty() || it.country in regions) &&
            (leftLt == 0L || it.source == 0 && it.expTime - now < leftLt) &&
            (it.proxyName.contains(keyword, true) || it.host.contains(keyword, true)) &&
            call.fields["spuId"].let { spu -> spu.isNullOrEmpty() || spu == "0" || spu == it.spuId.toString() } &&
            call.fields["ipType"].let { type -> type.isNullOrEmpty() || type == it.ipType }
    }
    val pageNo = call.fields["pageNo"]?.toInt() ?: 1
    val size = call.fields["pageSize"]?.toInt() ?: 20
    return ok(mapOf("list" to all.drop((pageNo - 1) * size).take(size).map { bean(it) },
        "page" to mapOf("pageNo" to pageNo, "pageTotal" to (all.size + size - 1) / size, "quantityTotal" to all.size)))
}

private fun CloudApiStandIn.countries(userId: Long): MockResponse {
    val bought = proxies.proxies.filter { it.userId == userId && it.source == 0 }
    fun of(list: List<Proxies.Proxy>) = list.map { it.country }.distinct().map { mapOf("country" to it) }
    return ok(mapOf("allProxyIpInfo" to of(bought), "idcProxyIpInfo" to of(bought.filter { it.ipType == "3" }),
        "houseProxyIpInfo" to of(bought.filter { it.ipType != "3" })))
}

/** Deletes the user's own proxies and expired subscriptions, unbinding their phones; others fail. */
private fun CloudApiStandIn.delete(call: CloudApiStandIn.Call, userId: Long): MockResponse {
    val now = System.currentTimeMillis()
    val success = mutableListOf<String>()
    val fails = mutableListOf<Map<String, String>>()
    keys(call, "proxyIpIds").forEach { id ->
        val p = proxies.proxies.firstOrNull { it.userId == userId && it.proxyIpId.toString() == id }
        when {
            p == null -> fails += mapOf("failReason" to "No such proxy: $id")
            p.source == 0 && p.expTime > now -> fails += mapOf("failReason" to "${p.host} is subscribed and not expired")
            else -> {
                proxies.proxies.remove(p)
                proxies.bindings.values.removeAll { it == p.proxyIpId }
                success += id
            }
        }
    }
    return ok(mapOf("successList" to success, "failList" to fails))
}

private fun CloudApiStandIn.rename(call: CloudApiStandIn.Call, userId: Long): MockResponse {
    val p = own(call, userId) ?: return fail(CloudApiStandIn.NOT_FOUND, "No such proxy")
    val name = call.fields["proxyName"].orEmpty().trim()
    if (name.isEmpty() || name.length > 16) return fail(CloudApiStandIn.BAD_REQUEST, "The name must have 1 to 16 characters")
    p.proxyName = name
    return ok(null)
}

/** Adds an own proxy (edit: changes [p]); the host is required and the port must be 1 to 65535. */
private fun CloudApiStandIn.save(call: CloudApiStandIn.Call, userId: Long, p: Proxies.Proxy?): MockResponse {
    val f = call.fields
    val host = f["host"].orEmpty().trim()
    val port = f["port"].orEmpty().trim()
    if (host.isEmpty() || port.toIntOrNull() !in 1..65535 || f["protocol"].isNullOrBlank())
        return fail(CloudApiStandIn.BAD_REQUEST, "A protocol, a host and a port from 1 to 65535 are required")
    if (p == null) {
        if (proxies.proxies.any { it.userId == userId && it.host == host && it.port == port })
            return ok(mapOf("successList" to emptyList<String>(), "failList" to listOf(mapOf("failReason" to "$host:$port is already added"))))
        val added = Proxies.Proxy(proxies.nextId(), userId, f["proxyName"].orEmpty(), f["protocol"]!!, host, port,
            f["userName"].orEmpty(), f["password"].orEmpty())
        proxies.proxies.add(added)
        return ok(mapOf("successList" to listOf(added.proxyIpId.toString()), "failList" to emptyList<Any>()))
    }
    p.apply { proxyName = f["proxyName"].orEmpty(); protocol = f["protocol"]!!; this.host = host; this.port = port
        userName = f["userName"].orEmpty(); password = f["password"].orEmpty() }
    return ok(null)
}

/**
 * Whether a proxy connects: one on this machine (127.0.0.1 or localhost) does when something listens
 * on its port; addresses elsewhere are never called and count as not connected.
 */
private fun CloudApiStandIn.check(call: CloudApiStandIn.Call, userId: Long): MockResponse {
    val saved = call.fields["proxyIpId"]?.let { own(call, userId) ?: return fail(CloudApiStandIn.NOT_FOUND, "No such proxy") }
    val host = saved?.host ?: call.fields["host"].orEmpty()
    val port = (saved?.port ?: call.fields["port"].orEmpty()).toIntOrNull() ?: 0
    var connected = false
    var timeout = false
    if (host == "127.0.0.1" || host == "localhost") try {
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), proxies.checkTimeoutMillis) }
        connected = true
    } catch (e: SocketTimeoutException) {
        timeout = true
    } catch (e: Exception) {
    }
    return ok(mapOf("isConnected" to connected, "isAuthValid" to connected, "isTimeout" to timeout))
}

private fun CloudApiStandIn.detail(call: CloudApiStandIn.Call, userId: Long): MockResponse {
    val instanceId = call.fields["instanceId"]?.toLongOrNull()
    if (devices.phones.none { it.userId == userId && it.instanceId == instanceId }) return fail(CloudApiStandIn.NOT_FOUND, "No such cloud phone")
    val p = proxies.proxies.firstOrNull { it.proxyIpId == proxies.bindings[instanceId] } ?: return fail(CloudApiStandIn.NOT_FOUND, "No proxy is bound")
    return ok(bean(p))
}

/** Binds the user's proxies to the user's phones in turn as a task: an expired subscription fails its phones. */
private fun CloudApiStandIn.bind(call: CloudApiStandIn.Call, userId: Long): MockResponse {
    val ids = keys(call, "proxyIpIds")
    val chosen = ids.map { id -> proxies.proxies.firstOrNull { it.userId == userId && it.proxyIpId.toString() == id } ?: return fail(CloudApiStandIn.NOT_FOUND, "No such proxy") }
    val phones = keys(call, "instanceIds").map { id -> devices.phones.firstOrNull { it.userId == userId && it.instanceId.toString() == id } ?: return fail(CloudApiStandIn.NOT_FOUND, "No such cloud phone") }
    if (chosen.isEmpty() || phones.isEmpty() || phones.size > 200) return fail(CloudApiStandIn.BAD_REQUEST, "Choose proxies and 1 to 200 cloud phones")
    val failures = mutableMapOf<String, String>()
    phones.forEachIndexed { i, phone ->
        val p = chosen[i % chosen.size]
        if (p.source == 0 && p.expTime <= System.currentTimeMillis()) failures[phone.name] = "${p.host} has expired"
        else proxies.bindings[phone.instanceId] = p.proxyIpId
    }
    return ok(task(userId, "bind", phones.size, failures).proxyTaskId)
}

/** Unbinds the user's phones as a task: a phone without a proxy fails. */
private fun CloudApiStandIn.unbind(call: CloudApiStandIn.Call, userId: Long): MockResponse {
    val ids = keys(call, "instanceIds").mapNotNull { it.toLongOrNull() }
    val phones = devices.phones.filter { it.userId == userId && it.instanceId in ids }
    if (phones.isEmpty()) return fail(CloudApiStandIn.NOT_FOUND, "No such cloud phone")
    val failures = phones.filter { proxies.bindings.remove(it.instanceId) == null }.associate { it.name to "No proxy is bound" }
    return ok(task(userId, "unbind", phones.size, failures).proxyTaskId)
}

internal fun CloudApiStandIn.task(userId: Long, type: String, total: Int, failures: Map<String, String>) =
    Proxies.Task((proxies.tasks.maxOfOrNull { it.proxyTaskId } ?: 0) + 1, userId, type, System.currentTimeMillis(), total, failures)
        .also { proxies.tasks.add(it) }

private fun CloudApiStandIn.taskPage(call: CloudApiStandIn.Call, userId: Long): MockResponse {
    val all = proxies.tasks.filter { it.userId == userId }.sortedByDescending { it.proxyTaskId }
    val pageNo = call.fields["pageNo"]?.toInt() ?: 1
    val size = call.fields["pageSize"]?.toInt() ?: 20
    return ok(mapOf("list" to all.drop((pageNo - 1) * size).take(size).map {
        val failed = it.failures.size == it.total // a task ends at once: done, or failed when none of its phones succeeded
        mapOf("proxyTaskId" to it.proxyTaskId, "createTime" to it.createTime, "taskStatus" to if (failed) 3 else 2,
            "taskStatusDesc" to if (failed) "Failed" else "Done",
            "taskType" to it.taskType, "taskResult" to mapOf("total" to "${it.total}", "success" to "${it.total - it.failures.size}",
                "fail" to "${it.failures.size}"))
    }, "page" to mapOf("pageNo" to pageNo, "pageTotal" to (all.size + size - 1) / size, "quantityTotal" to all.size)))
}

private fun CloudApiStandIn.taskDetail(call: CloudApiStandIn.Call, userId: Long): MockResponse {
    val t = proxies.tasks.firstOrNull { it.userId == userId && it.proxyTaskId == call.fields["proxyTaskId"]?.toLongOrNull() }
        ?: return fail(CloudApiStandIn.NOT_FOUND, "No such task")
    return ok(mapOf("failList" to t.failures.map { (name, reason) -> mapOf("instanceName" to name, "reason" to reason) }))
}
