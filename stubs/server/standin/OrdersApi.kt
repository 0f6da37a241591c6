/*
 * Keeps one OrdersState per CloudApiStandIn in a WeakHashMap. It is created on first use of
 * `orders`, with 24 seeded orders for user 10001 and 30 unused codes. The order routes and the
 * redeem-history route first filter to the caller's rows, then sort them newest first, then page
 * them. `redeem` goes through the codes in the order given and marks each usable one used. A type
 * "1" code extends the phone in `devices` at the same position in instanceIds, and any other code
 * adds a new phone there. Each use is appended to `history`. Phones seeded into orders live in
 * `OrdersState.phones`, which `redeem` never touches.
 */
package standin

import java.util.WeakHashMap

/**
 * Orders and redeem codes. The one order store: each user's seeded orders, with the phones and proxy
 * addresses they delivered, and the orders placed at checkout (`BuyingApi.kt`), kept unpaid. A redeem
 * code is 16 characters and works once: for a new phone of the device stand-in (type "0") or to extend
 * one of its phones (type "1"); each use is kept in the user's redeem history.
 */
class OrdersState {
    data class Phone(val instanceId: Long, val userId: Long, val instanceName: String, val instanceCode: String,
                     val osVersion: String, var expireTime: Long)
    data class Proxy(val protocol: String, val host: String, val port: Int, val country: String)
    /** An order; one placed at checkout also keeps its SKU, quantity, pay channel and the phones or proxies it is for. */
    data class Order(val orderId: Long, val userId: Long, val productType: String, val bizType: String, val skuName: String,
                     val spuName: String, val payPrice: Long, val createTime: Long, val osVersion: String = "",
                     val ipTypeLabel: String = "", val phones: List<Phone> = emptyList(), val proxies: List<Proxy> = emptyList(),
                     val totalCount: Int = phones.size, val currency: String = "CNY", val payModeName: String = "Alipay",
                     var paid: Boolean = true, val payChannelCode: String = "", val skuId: Long = 0, val quantity: Int = 1,
                     val instanceIds: List<Long> = emptyList(), val proxyIpIds: List<Long> = emptyList()) {
        val orderNo get() = "NO%014d".format(orderId)
        val statusLabel get() = if (paid) "Completed" else "Unpaid"
    }
    /** A code's product and the time it adds; usedBy is the user who used it. */
    data class Code(val spuName: String, val durationMs: Long, var usedBy: Long? = null)
    data class Record(val userId: Long, val code: String, val type: String, val durationMs: Long, val instanceName: String,
                      val spuName: String, val osVersion: String, val time: Long)

    val phones = mutableListOf<Phone>()
    val orders = mutableListOf<Order>()
    val codes = mutableMapOf<String, Code>()
    val history = mutableListOf<Record>()

    fun addPhone(userId: Long, osVersion: String, durationMs: Long): Phone {
        val id = (phones.maxOfOrNull { it.instanceId } ?: 5000) + 1
        return Phone(id, userId, "Cloud phone $id", "CP%08d".format(id), osVersion, System.currentTimeMillis() + durationMs)
            .also { phones.add(it) }
    }

    init {
        val now = System.currentTimeMillis()
        for (i in 1..24) {
            val time = now - i * 5 * HOUR
            orders += when {
                i % 6 == 0 -> Order(7000L + i, 10001, "proxy_ip", "subscribe_proxy_ip", "Residential IP · 30 days", "Premium line",
                    1500, time, ipTypeLabel = "Static residential",
                    proxies = listOf(Proxy("socks5", "198.51.100.$i", 1080, "US"), Proxy("http", "198.51.100.${i + 100}", 8080, "JP")))
                i % 3 == 0 -> Order(7000L + i, 10001, "cloud_phone", "renewal", "Standard · 30 days", "Standard phone", 2990, time,
                    phones = listOf(addPhone(10001, "12", 30 * DAY)), currency = "USD", payModeName = "WeChat Pay")
                else -> Order(7000L + i, 10001, "cloud_phone", "subscribe", "Standard · ${i % 4 + 1} phones", "Standard phone",
                    2990L * (i % 4 + 1), time, osVersion = "Android 12", phones = (0..i % 4).map { addPhone(10001, "12", 30 * DAY) },
                    totalCount = i % 4 + 2)
            }
        }
        for (i in 1..30) codes["RDMC%012d".format(i)] = Code("Standard phone", 30 * DAY)
    }

    companion object {
        const val HOUR = 3_600_000L
        const val DAY = 24 * HOUR
    }
}

private val ordersStates = WeakHashMap<CloudApiStandIn, OrdersState>()

/** This server's orders and redeem codes. */
val CloudApiStandIn.orders: OrdersState get() = synchronized(ordersStates) { ordersStates.getOrPut(this) { OrdersState() } }

internal fun CloudApiStandIn.installOrdersApi() {
    routes["/saas-api/cloud-client/trade/order/page"] = { call -> withUser(call) { userId ->
        val types = keys(call, "productTypes")
        val ordType = call.fields["ordType"].orEmpty()
        val keyword = call.fields["keyword"].orEmpty()
        val pageNo = call.fields["pageNo"]?.toInt() ?: 1
        val size = call.fields["pageSize"]?.toInt() ?: 20
        val all = orders.orders.filter {
            it.userId == userId && it.productType in types && (ordType.isEmpty() || it.bizType.startsWith(ordType)) &&
                (keyword.isEmpty() || keyword in it.orderNo || it.skuName.contains(keyword, true))
        }.sortedByDescending { it.createTime }
        ok(mapOf(
            "list" to all.drop((pageNo - 1) * size).take(size).map {
                mapOf("orderId" to it.orderId, "createTime" to it.createTime, "skuName" to it.skuName, "orderStatusLabel" to it.statusLabel,
                    "bizType" to it.bizType, "currency" to it.currency, "payPrice" to it.payPrice)
            },
            "page" to mapOf("pageNo" to pageNo, "pageTotal" to (all.size + size - 1) / size, "quantityTotal" to all.size)
        ))
    } }
    routes["/saas-api/cloud-client/trade/order/detail"] = { call -> withUser(call) { userId ->
        val order = orders.orders.firstOrNull { it.userId == userId && it.orderId == call.fields["orderId"]?.toLong() }
            ?: return@withUser fail(CloudApiStandIn.NOT_FOUND, "order not found")
        ok(mapOf("orderNo" to order.orderNo, "productType" to order.productType, "bizType" to order.bizType, "skuName" to order.skuName,
            "spuName" to order.spuName, "ipTypeLabel" to order.ipTypeLabel, "payModeName" to order.payModeName,
            "osVersion" to order.osVersion, "orderStatusLabel" to order.statusLabel, "currency" to order.currency,
            "payPrice" to order.payPrice, "createTime" to order.createTime,
            "items" to listOf(mapOf("instances" to order.phones.map(::instance), "proxyIps" to order.proxies,
                "allocatedInstanceCount" to order.phones.size, "totalInstanceCount" to order.totalCount))))
    } }
    routes["/saas-api/cloud-client/asset/redeem-exchange"] = { call -> withUser(call) { userId -> redeem(call, userId) } }
    routes["/saas-api/cloud-client/asset/redeem-history"] = { call -> withUser(call) { userId ->
        val code = call.fields["redeemCode"].orEmpty()
        val pageNo = call.fields["pageNo"]?.toInt() ?: 1
        val size = call.fields["pageSize"]?.toInt() ?: 20
        val all = orders.history.filter { it.userId == userId && code.uppercase() in it.code }.sortedByDescending { it.time }
        ok(mapOf(
            "list" to all.drop((pageNo - 1) * size).take(size).map {
                mapOf("redeemCode" to it.code, "redeemType" to it.type, "redeemDuration" to it.durationMs, "instanceName" to it.instanceName,
                    "spuName" to it.spuName, "osVersion" to it.osVersion, "redeemTime" to it.time)
            },
            "page" to mapOf("pageNo" to pageNo, "pageTotal" to (all.size + size - 1) / size, "quantityTotal" to all.size)
        ))
    } }
    routes["/saas-api/cloud-client/asset/redeem-clean-history"] = { call -> withUser(call) { userId ->
        orders.history.removeAll { it.userId == userId }
        ok(null)
    } }
}

private fun instance(p: OrdersState.Phone) =
    mapOf("instanceId" to p.instanceId, "instanceName" to p.instanceName, "instanceCode" to p.instanceCode, "osVersion" to "Android ${p.osVersion}")

/** Each code is checked on its own; a renewal code goes to the phone at its place in instanceIds. */
private fun CloudApiStandIn.redeem(call: CloudApiStandIn.Call, userId: Long): okhttp3.mockwebserver.MockResponse {
    val codes = keys(call, "redeemCodes").filter { it.isNotEmpty() }
    val type = call.fields["redeemType"].orEmpty()
    val ids = keys(call, "instanceIds").mapNotNull { it.toLongOrNull() }
    if (codes.isEmpty()) return fail(CloudApiStandIn.BAD_REQUEST, "redeemCodes is required")
    if (codes.size > 200) return fail(CloudApiStandIn.BAD_REQUEST, "at most 200 codes at a time")
    if (type != "0" && type != "1") return fail(CloudApiStandIn.BAD_REQUEST, "redeemType must be 0 or 1")
    val os = call.fields["osVersion"].orEmpty().ifEmpty { "12" }
    val success = mutableListOf<Map<String, String>>()
    val failed = mutableListOf<Map<String, String>>()
    codes.forEachIndexed { i, code ->
        val entry = orders.codes[code.uppercase()]
        val phone = if (type == "1") devices.phones.firstOrNull { it.userId == userId && it.instanceId == ids.getOrNull(i) } else null
        val reason = when {
            code.length != 16 -> "Invalid code"
            entry == null -> "Code does not exist"
            entry.usedBy != null -> "Code already used"
            type == "1" && phone == null -> "No cloud phone to renew"
            else -> null
        }
        if (reason != null) {
            failed += mapOf("failReason" to reason, "redeemCode" to code)
            return@forEachIndexed
        }
        entry!!.usedBy = userId
        val target = phone?.also { it.expTime += entry.durationMs }
            ?: devices.add(userId, "", left = entry.durationMs).also { it.name = "Cloud phone ${it.instanceId}"; it.osVersion = os }
        orders.history += OrdersState.Record(userId, code.uppercase(), type, entry.durationMs, target.name, entry.spuName,
            "Android ${target.osVersion}", System.currentTimeMillis())
        success += mapOf("redeemCode" to code)
    }
    return ok(mapOf("successList" to success, "failList" to failed))
}
