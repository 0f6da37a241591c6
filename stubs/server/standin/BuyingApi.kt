package standin

import com.google.gson.JsonParser
import java.util.WeakHashMap

/**
 * Products for sale: each product (SPU) of a type has attributes and SKUs with prices in fen and a
 * per-order quantity limit; the settlement prices the SKUs sent from these.
 */
class Shop {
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
    )

    fun sku(skuId: Long) = spus.flatMap { it.skuList }.firstOrNull { it.skuId == skuId }
}

private val allShops = WeakHashMap<CloudApiStandIn, Shop>()

internal val CloudApiStandIn.shop: Shop get() = synchronized(allShops) { allShops.getOrPut(this) { Shop() } }

internal fun CloudApiStandIn.installBuyingApi() {
    val base = "/saas-api/cloud-client/trade"
    routes["$base/spu-list"] = { call -> withUser(call) {
        ok(shop.spus.filter { it.productType == call.fields["productType"] }.map { mapOf("spuId" to it.spuId, "spuName" to it.spuName) })
    } }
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
}

private fun skuMap(sku: Shop.Sku): Map<String, Any?> = mapOf("skuId" to sku.skuId, "skuName" to sku.skuName, "salePrice" to sku.salePrice,
    "orgPrice" to sku.orgPrice, "maxLimit" to sku.maxLimit, "skuSlogan" to sku.skuSlogan, "skuDescription" to sku.skuDescription,
    "goodsType" to sku.goodsType, "currency" to sku.currency, "upgradePrice" to sku.upgradePrice)
