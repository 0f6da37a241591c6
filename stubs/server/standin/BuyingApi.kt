package standin

import com.google.gson.Gson
import com.google.gson.JsonParser
import java.util.WeakHashMap

/**
 * Products for sale: each product (SPU) of a type has attributes and SKUs with prices in fen and a
 * per-order quantity limit; the settlement prices the SKUs sent from these, and an order placed is
 * kept unpaid, its price computed anew (priceDiff 1 when it differs from the price the buyer saw).
 */
class Shop(private val store: OrdersState) {
    data class Sku(val skuId: Long, val skuName: String, val salePrice: Long, val orgPrice: Long, val maxLimit: Int = 500,
                   val skuSlogan: String = "", val skuDescription: String = "", val goodsType: String = "G01",
                   val currency: String = "CNY", val upgradePrice: Long = 0)
    data class Spec(val specName: String, val specPicUrl: String = "/standin/img/spec.png")
    data class Spu(val spuId: Long, val spuName: String, val productType: String, val specList: List<Spec>, val skuList: List<Sku>)

    val spus = mutableListOf(
        Spu(301, "Standard phone", "cloud_phone", listOf(Spec("4 GB RAM"), Spec("64 GB storage"), Spec("Android 12")), listOf(
            Sku(3011, "30 days", 2990, 3990, maxLimit = 20, skuSlogan = "Most chosen", skuDescription = "A month of a standard phone"),
            Sku(3012, "90 days", 7990, 8970, maxLimit = 10, skuSlogan = "Save 11%"),
            Sku(3013, "1 day", 190, 190, maxLimit = 5, goodsType = "G08"))),
        Spu(302, "Premium phone", "cloud_phone", listOf(Spec("8 GB RAM"), Spec("128 GB storage")), listOf(
            Sku(3021, "30 days", 4990, 5990, upgradePrice = 2000))),
        Spu(31, "Premium line", "proxy_ip", listOf(Spec("Dedicated IP")), listOf(Sku(311, "30 days", 1500, 1800, maxLimit = 50))),
        Spu(32, "Standard line", "proxy_ip", listOf(Spec("Shared IP")), listOf(Sku(321, "30 days", 800, 1000, maxLimit = 50))),
    )

    val payModes = mutableListOf(Triple("Alipay", "alipay_app", true), Triple("WeChat Pay", "wx_app", false))
    /** The orders placed here, unpaid until their payment is confirmed (nothing here confirms one), in the one order store. */
    val orders get() = store.orders.filter { it.skuId != 0L }
    /** Coupons by SKU id, each as the API sends it (couponId, couponType, discount, couponName, ..., couponStatus: none when usable, else unavl/exp). */
    private val issued = System.currentTimeMillis()
    private val days30 = 30L * 24 * 3600 * 1000
    val coupons = mutableMapOf(3011L to listOf(
        mapOf("couponId" to 1, "couponType" to "cash", "discount" to 500, "couponName" to "5 off", "startTime" to issued, "expTime" to issued + days30),
        mapOf("couponId" to 2, "couponType" to "disc", "discount" to 90, "couponName" to "10% off", "couponStatus" to "unavl", "startTime" to issued, "expTime" to issued + days30)))

    fun sku(skuId: Long) = spus.flatMap { it.skuList }.firstOrNull { it.skuId == skuId }
}

private val allShops = WeakHashMap<CloudApiStandIn, Shop>()

internal val CloudApiStandIn.shop: Shop get() = synchronized(allShops) { allShops.getOrPut(this) { Shop(orders) } }

internal fun CloudApiStandIn.installBuyingApi() {
    val base = "/saas-api/cloud-client/trade"
    routes["$base/spu-list"] = { call -> withUser(call) {
        ok(shop.spus.filter { it.productType == call.fields["productType"] }.map { mapOf("spuId" to it.spuId, "spuName" to it.spuName) })
    } }
    routes["$base/spu-simple-list"] = routes["$base/spu-list"]!!
    routes["$base/spu-get"] = { call -> withUser(call) {
        val spu = shop.spus.firstOrNull { it.spuId.toString() == call.fields["spuId"] }
        if (spu == null) fail(CloudApiStandIn.BAD_REQUEST, "no such product")
        else ok(mapOf("spuId" to spu.spuId, "spuName" to spu.spuName, "specList" to spu.specList.map { it.copy(specPicUrl = absolute(it.specPicUrl)) },
            "skuList" to spu.skuList.map { skuMap(it) + ("purchaseType" to if (call.fields["bizType"] == "upgrade") "U01" else null) }))
    } }
    routes["$base/order/settlement"] = { call -> withUser(call) {
        val items = JsonParser.parseString(call.request.body.clone().readUtf8()).asJsonObject.getAsJsonArray("items")
        var total = 0L
        var pay = 0L
        var error: String? = null
        items.map { it.asJsonObject }.forEach { item ->
            val sku = shop.sku(item["spuId"].asLong)
            val quantity = item["quantity"].asInt
            when {
                sku == null -> error = "no such SKU"
                quantity !in 1..sku.maxLimit -> error = "quantity must be 1 to ${sku.maxLimit}"
                else -> { total += sku.orgPrice * quantity; pay += sku.salePrice * quantity }
            }
        }
        error?.let { fail(CloudApiStandIn.BAD_REQUEST, it) } ?: ok(mapOf("totalPrice" to total, "payPrice" to pay, "currency" to "CNY"))
    } }
    blankRoutes["goodsId"] = { call -> withUser(call) { ok(shop.coupons[call.fields["goodsId"]?.toLong()].orEmpty()) } }
    routes["$base/order/payWay"] = { call -> withUser(call) {
        ok(shop.payModes.map { mapOf("payModeName" to it.first, "payModeCode" to it.second, "default" to it.third) })
    } }
    routes["$base/order/gateway"] = { call -> withUser(call) { userId ->
        val body = JsonParser.parseString(call.request.body.clone().readUtf8()).asJsonObject
        val item = body.getAsJsonArray("items")[0].asJsonObject
        val sku = shop.sku(item["spuId"].asLong)
        val mode = body["payChannelCode"].asString
        val quantity = item["quantity"].asInt
        when {
            sku == null -> fail(CloudApiStandIn.BAD_REQUEST, "no such SKU")
            shop.payModes.none { it.second == mode } -> fail(CloudApiStandIn.BAD_REQUEST, "no such pay mode")
            quantity !in 1..sku.maxLimit -> fail(CloudApiStandIn.BAD_REQUEST, "quantity must be 1 to ${sku.maxLimit}")
            else -> {
                val spu = shop.spus.first { sku in it.skuList }
                val order = OrdersState.Order(9000L + shop.orders.size + 1, userId, spu.productType, body["bizType"].asString, sku.skuName,
                    spu.spuName, sku.salePrice * quantity, System.currentTimeMillis(), totalCount = quantity, currency = sku.currency,
                    payModeName = shop.payModes.first { it.second == mode }.first, paid = false, payChannelCode = mode, skuId = sku.skuId,
                    quantity = quantity, instanceIds = body.getAsJsonArray("instanceIds").map { it.asLong },
                    proxyIpIds = body.getAsJsonArray("proxyIpIds")?.map { it.asLong }.orEmpty())
                orders.orders += order
                val content = if (mode == "wx_app") gson.toJson(mapOf("partnerId" to "1900000109", "prepayId" to "wx${order.orderId}",
                    "nonceStr" to "n${order.orderId}", "timeStamp" to "${System.currentTimeMillis() / 1000}", "packageValue" to "Sign=WXPay", "sign" to "standin"))
                else "app_id=2021000000000000&out_trade_no=${order.orderId}&total_amount=${order.payPrice}&sign=standin"
                ok(mapOf("orderId" to order.orderId, "priceDiff" to if (order.payPrice != body["payPrice"].asLong) 1 else 0,
                    "payChannelCode" to mode, "payContent" to content))
            }
        }
    } }
}

private val gson = Gson()

private fun skuMap(sku: Shop.Sku): Map<String, Any?> = mapOf("skuId" to sku.skuId, "skuName" to sku.skuName, "salePrice" to sku.salePrice,
    "orgPrice" to sku.orgPrice, "maxLimit" to sku.maxLimit, "skuSlogan" to sku.skuSlogan, "skuDescription" to sku.skuDescription,
    "goodsType" to sku.goodsType, "currency" to sku.currency, "upgradePrice" to sku.upgradePrice)
