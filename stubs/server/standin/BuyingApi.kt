package standin

import com.google.gson.Gson
import com.google.gson.JsonParser
import java.util.WeakHashMap

/**
 * Products for sale: each product (SPU) of a type has attributes and SKUs with prices in fen, days and a
 * per-order quantity limit; the settlement prices the SKUs sent from these, and an order placed is
 * kept unpaid, its price computed anew less its coupon (priceDiff 1 when it differs from the price the buyer saw).
 * A phone is upgraded to the cloud phone products listed after its own, through offers made for it (upgradeOffers).
 */
class Shop(private val store: OrdersState) {
    data class Sku(val skuId: Long, val skuName: String, val salePrice: Long, val orgPrice: Long, val maxLimit: Int = 500,
                   val skuSlogan: String = "", val skuDescription: String = "", val goodsType: String = "G01",
                   val currency: String = "CNY", val upgradePrice: Long = 0, val days: Int = 30, val purchaseType: String? = null,
                   val afterUpgradeExpTime: Long = 0)
    data class Spec(val specName: String, val specPicUrl: String = "/standin/img/spec.png")
    data class Spu(val spuId: Long, val spuName: String, val productType: String, val specList: List<Spec>, val skuList: List<Sku>)

    val spus = mutableListOf(
        Spu(301, "Standard phone", "cloud_phone", listOf(Spec("4 GB RAM"), Spec("64 GB storage"), Spec("Android 12")), listOf(
            Sku(3011, "30 days", 2990, 3990, maxLimit = 20, skuSlogan = "Most chosen", skuDescription = "A month of a standard phone"),
            Sku(3012, "90 days", 7990, 8970, maxLimit = 10, skuSlogan = "Save 11%", days = 90),
            Sku(3013, "1 day", 190, 190, maxLimit = 5, goodsType = "G08", days = 1))),
        Spu(302, "Premium phone", "cloud_phone", listOf(Spec("8 GB RAM"), Spec("128 GB storage")), listOf(
            Sku(3021, "30 days", 4990, 5990))),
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

    /** The product each phone runs, by instance id; a phone not listed runs the first cloud phone product. */
    val phoneSpus = mutableMapOf<Long, Long>()
    /** Upgrade offers made, by their own SKU id: the settlement and the order charge their salePrice. */
    val offers = mutableMapOf<Long, Sku>()
    /** The product each offer upgrades to, by the offer's SKU id. */
    private val offerSpus = mutableMapOf<Long, Spu>()

    fun sku(skuId: Long) = spus.flatMap { it.skuList }.firstOrNull { it.skuId == skuId } ?: offers[skuId]

    fun phoneSpu(instanceId: Long) = spus.filter { it.productType == "cloud_phone" }.let { list -> list.firstOrNull { it.spuId == phoneSpus[instanceId] } ?: list.first() }

    /** The cloud phone products above the phone's own (listed after it). */
    fun upgradesFor(instanceId: Long) = spus.filter { it.productType == "cloud_phone" }.let { it.drop(it.indexOf(phoneSpu(instanceId)) + 1) }

    /** For a phone on [from] with [left] ms to run, two offers per SKU of [to], each a product's daily price being its first SKU's
     * price over its days: U01 pays the difference of the daily prices for the time left and keeps the end time; U02 pays
     * nothing and converts the time left at the new daily price (afterUpgradeExpTime: the time left after, as GoodsItem shows it). */
    fun upgradeOffers(from: Spu, to: Spu, left: Long): List<Sku> {
        val base = from.skuList.first()
        return to.skuList.flatMap { sku ->
            val diff = maxOf(0, (sku.salePrice * base.days - base.salePrice * sku.days) * left / (sku.days.toLong() * base.days * 86_400_000L))
            listOf(sku.copy(salePrice = diff, orgPrice = diff, upgradePrice = diff, purchaseType = "U01"),
                sku.copy(salePrice = 0, orgPrice = 0, purchaseType = "U02",
                    afterUpgradeExpTime = left * base.salePrice * sku.days / (base.days * sku.salePrice)))
        }.map { it.copy(skuId = 80_000L + offers.size + 1).also { offer -> offers[offer.skuId] = offer; offerSpus[offer.skuId] = to } }
    }

    fun spuOf(sku: Sku) = spus.firstOrNull { sku in it.skuList } ?: offerSpus.getValue(sku.skuId)

    /** What a usable coupon of the SKU takes off a price: a cash coupon its amount, a discount ("disc", tenths kept) the rest. */
    fun couponOff(skuId: Long, couponId: Long?, price: Long): Long {
        val coupon = coupons[skuId].orEmpty().firstOrNull { (it["couponId"] as Int).toLong() == couponId && it["couponStatus"] == null } ?: return 0
        val discount = (coupon["discount"] as Int).toLong()
        return if (coupon["couponType"] == "disc") price * (100 - discount) / 100 else minOf(discount, price)
    }
}

private val allShops = WeakHashMap<CloudApiStandIn, Shop>()

internal val CloudApiStandIn.shop: Shop get() = synchronized(allShops) { allShops.getOrPut(this) { Shop(orders) } }

internal fun CloudApiStandIn.installBuyingApi() {
    val base = "/saas-api/cloud-client/trade"
    routes["$base/spu-list"] = { call -> withUser(call) {
        val instanceId = call.fields["instanceId"]?.toLong() ?: 0
        val spus = if (call.fields["bizType"] == "upgrade" && instanceId != 0L) shop.upgradesFor(instanceId) else shop.spus
        ok(spus.filter { it.productType == call.fields["productType"] }.map { mapOf("spuId" to it.spuId, "spuName" to it.spuName) })
    } }
    routes["$base/spu-simple-list"] = routes["$base/spu-list"]!!
    routes["$base/spu-get"] = { call -> withUser(call) {
        val spu = shop.spus.firstOrNull { it.spuId.toString() == call.fields["spuId"] }
        val phone = devices.phones.firstOrNull { it.instanceId.toString() == call.fields["instanceId"] }
        val skus = if (spu != null && phone != null && call.fields["bizType"] == "upgrade")
            shop.upgradeOffers(shop.phoneSpu(phone.instanceId), spu, maxOf(0, phone.expTime - System.currentTimeMillis())) else spu?.skuList
        if (spu == null) fail(CloudApiStandIn.BAD_REQUEST, "no such product")
        else ok(mapOf("spuId" to spu.spuId, "spuName" to spu.spuName, "specList" to spu.specList.map { it.copy(specPicUrl = absolute(it.specPicUrl)) },
            "skuList" to skus.orEmpty().map { skuMap(it) }))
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
                val spu = shop.spuOf(sku)
                val order = OrdersState.Order(9000L + shop.orders.size + 1, userId, spu.productType, body["bizType"].asString, sku.skuName,
                    spu.spuName, (sku.salePrice * quantity).let { it - shop.couponOff(sku.skuId, body["couponId"]?.asLong, it) }, System.currentTimeMillis(), totalCount = quantity, currency = sku.currency,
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
    "goodsType" to sku.goodsType, "currency" to sku.currency, "upgradePrice" to sku.upgradePrice, "purchaseType" to sku.purchaseType,
    "afterUpgradeExpTime" to sku.afterUpgradeExpTime)
