package standin

import java.util.Timer
import java.util.WeakHashMap
import kotlin.concurrent.schedule
import kotlin.random.Random
import okhttp3.mockwebserver.MockResponse

/** Brands (id to name and models, id to name), timezones, locales and SIM operators a phone can be given. */
private val brands = mapOf("samsung" to ("Samsung" to mapOf("sm-s918" to "Galaxy S23 Ultra", "sm-a546" to "Galaxy A54")),
    "xiaomi" to ("Xiaomi" to mapOf("2210132c" to "Xiaomi 13 Pro", "23049rad8c" to "Redmi Note 12 Turbo")),
    "google" to ("Google" to mapOf("gp4bc" to "Pixel 7a", "g9bqd" to "Pixel 8")))
private val timezones = listOf("Asia/Shanghai", "America/New_York", "Europe/London")
private val locales = listOf("zh-CN", "en-US", "en-GB")
private val operators = listOf("China Mobile", "Verizon", "Vodafone")

/** What managing the phones leaves on the stand-in (groups and names are kept in Devices): when each phone's gallery was last cleared, and how long a reboot or reset takes. */
class Manage {
    val galleryCleared = mutableMapOf<Long, Long>()
    /** What each phone reports of itself (brand, model, IMEI, ...), by instanceId. */
    val params = mutableMapOf<Long, MutableMap<String, Any?>>()
    var busyMillis = 3_000L
    val timer = Timer(true)
}

private val allManage = WeakHashMap<CloudApiStandIn, Manage>()

internal val CloudApiStandIn.manage: Manage get() = synchronized(allManage) { allManage.getOrPut(this) { Manage() } }

internal fun CloudApiStandIn.installManageApi() {
    val base = "/saas-api/cloud-client"
    routes["$base/user/subscribe-rename"] = { call -> withUser(call) { rename(call, it) } }
    routes["$base/user/subscribe-batch-rename"] = { call -> withUser(call) { batchRename(call, it) } }
    routes["$base/instance/reboot"] = { call -> withUser(call) { restart(call, it, -1) } }
    routes["$base/instance/reset"] = { call -> withUser(call) { restart(call, it, -2) } }
    blankRoutes["cleanType"] = { call -> withUser(call) { clear(call, it) } }
    routes["$base/user/create-group"] = { call -> withUser(call) { nameGroup(call, it, null) } }
    routes["$base/user/rename-group"] = { call -> withUser(call) { nameGroup(call, it, call.fields["groupId"]?.toLongOrNull()) } }
    routes["$base/user/remove-group"] = { call -> withUser(call) { removeGroup(call, it) } }
    routes["$base/user/group-move-instance"] = { call -> withUser(call) { moveToGroup(call, it) } }
    routes["$base/instance/phone-params"] = { call -> withUser(call) { userId -> owned(call, userId)?.let { ok(it.map(::paramsOf)) } ?: fail(CloudApiStandIn.NOT_FOUND, "No such cloud phone") } }
    routes["$base/instance/phone-optional-params"] = { call -> withUser(call) { ok(mapOf(
        "brandList" to brands.map { (id, b) -> mapOf("brandId" to id, "brandsName" to b.first, "modelList" to b.second.map { mapOf("modelId" to it.key, "modelName" to it.value) }) },
        "timezoneList" to timezones, "localeList" to locales, "simOperatorList" to operators)) } }
    routes["$base/instance/reinitialize"] = { call -> withUser(call) { reinitialize(call, it) } }
}

private fun digits(n: Int) = (1..n).joinToString("") { "${Random.nextInt(10)}" }

private fun hex(n: Int) = (1..n).joinToString("") { "%x".format(Random.nextInt(16)) }

private fun mac() = (1..6).joinToString(":") { "%02x".format(Random.nextInt(256)) }

/** The phone's parameters, first made up from its region. */
private fun CloudApiStandIn.paramsOf(phone: Devices.Phone) = manage.params.getOrPut(phone.instanceId) {
    val us = phone.region == "US"
    mutableMapOf("instanceId" to phone.instanceId, "brandName" to "Samsung", "modelName" to "Galaxy S23 Ultra", "imei" to digits(15),
        "androidId" to hex(16), "serialNo" to hex(12).uppercase(), "wifiMac" to mac(), "regionTimezone" to timezones[if (us) 1 else 0],
        "locale" to locales[if (us) 1 else 0], "simState" to 1, "simCardOperatorName" to operators[if (us) 1 else 0])
}

/** New phone: the chosen brand, model, timezone, locale and SIM; new IMEI, Android id, serial and Wi-Fi MAC where their flag is 1. */
private fun CloudApiStandIn.reinitialize(call: CloudApiStandIn.Call, userId: Long): MockResponse {
    val phones = owned(call, userId) ?: return fail(CloudApiStandIn.NOT_FOUND, "No such cloud phone")
    val f = call.fields
    val brand = brands[f["brandId"]] ?: return fail(CloudApiStandIn.BAD_REQUEST, "No such brand")
    val model = brand.second[f["modelId"]] ?: return fail(CloudApiStandIn.BAD_REQUEST, "No such model")
    if (f["regionTimezone"] !in timezones || f["locale"] !in locales) return fail(CloudApiStandIn.BAD_REQUEST, "No such timezone or locale")
    phones.map(::paramsOf).forEach { p ->
        p += mapOf("brandName" to brand.first, "modelName" to model, "regionTimezone" to f["regionTimezone"], "locale" to f["locale"],
            "simState" to (f["simState"]?.toIntOrNull() ?: 0), "simCardOperatorName" to f["simCardOperatorName"])
        if (f["imei"] == "1") p["imei"] = digits(15)
        if (f["androidId"] == "1") p["androidId"] = hex(16)
        if (f["serialNo"] == "1") p["serialNo"] = hex(12).uppercase()
        if (f["wifiMac"] == "1") p["wifiMac"] = mac()
    }
    return ok(null)
}

/** Creates a group (groupName) or renames the user's group [groupId] (name): 1 to 16 characters, unlike the user's other groups. */
private fun CloudApiStandIn.nameGroup(call: CloudApiStandIn.Call, userId: Long, groupId: Long?): MockResponse {
    val name = call.fields[if (groupId == null) "groupName" else "name"].orEmpty().trim()
    if (name.isEmpty() || name.length > 16) return fail(CloudApiStandIn.BAD_REQUEST, "The name must have 1 to 16 characters")
    val groups = devices.groups.filter { it.userId == userId }
    if (groups.any { it.name == name && it.groupId != groupId }) return fail(CloudApiStandIn.BAD_REQUEST, "There is a group of that name")
    if (groupId == null) devices.groups += Devices.Group((devices.groups.maxOfOrNull { it.groupId } ?: 0) + 1, userId, name)
    else (groups.firstOrNull { it.groupId == groupId } ?: return fail(CloudApiStandIn.NOT_FOUND, "No such group")).name = name
    return ok(null)
}

/** Deletes the user's group; its phones are left in no group (0). */
private fun CloudApiStandIn.removeGroup(call: CloudApiStandIn.Call, userId: Long): MockResponse {
    val group = devices.groups.firstOrNull { it.userId == userId && it.groupId == call.fields["groupId"]?.toLongOrNull() }
        ?: return fail(CloudApiStandIn.NOT_FOUND, "No such group")
    devices.groups -= group
    devices.phones.filter { it.groupId == group.groupId }.forEach { it.groupId = 0 }
    return ok(null)
}

private fun CloudApiStandIn.moveToGroup(call: CloudApiStandIn.Call, userId: Long): MockResponse {
    val to = call.fields["toGroupId"]?.toLongOrNull()
    if (devices.groups.none { it.userId == userId && it.groupId == to }) return fail(CloudApiStandIn.NOT_FOUND, "No such group")
    val phones = owned(call, userId) ?: return fail(CloudApiStandIn.NOT_FOUND, "No such cloud phone")
    phones.forEach { it.groupId = to!! }
    return ok(null)
}

/** The user's phones named by the request's instanceIds, or null when one of them is not the user's. */
private fun CloudApiStandIn.owned(call: CloudApiStandIn.Call, userId: Long, field: String = "instanceIds"): List<Devices.Phone>? {
    val ids = keys(call, field).map { it.toLongOrNull() }
    val phones = ids.mapNotNull { id -> devices.phones.firstOrNull { it.userId == userId && it.instanceId == id } }
    return phones.takeIf { it.isNotEmpty() && it.size == ids.size }
}

private fun CloudApiStandIn.rename(call: CloudApiStandIn.Call, userId: Long): MockResponse {
    val phone = owned(call, userId, "instanceId")?.single() ?: return fail(CloudApiStandIn.NOT_FOUND, "No such cloud phone")
    val name = call.fields["name"].orEmpty().trim()
    if (name.isEmpty() || name.length > 16) return fail(CloudApiStandIn.BAD_REQUEST, "The name must have 1 to 16 characters")
    phone.name = name
    return ok(null)
}

/** Names the phones, in the order asked, name + a serial of serialNumberLength digits counting from startSerialNumber. */
private fun CloudApiStandIn.batchRename(call: CloudApiStandIn.Call, userId: Long): MockResponse {
    val phones = owned(call, userId) ?: return fail(CloudApiStandIn.NOT_FOUND, "No such cloud phone")
    val name = call.fields["name"].orEmpty().trim()
    val digits = call.fields["serialNumberLength"]?.toIntOrNull() ?: 0
    val start = call.fields["startSerialNumber"]?.toIntOrNull() ?: -1
    if (name.isEmpty() || digits !in 1..4 || start < 0) return fail(CloudApiStandIn.BAD_REQUEST, "Name, digits and start number are required")
    phones.forEachIndexed { i, phone -> phone.name = name + "%0${digits}d".format(start + i) }
    return ok(null)
}

/** A reboot (offline, -1) or reset (maintenance, -2) of the user's online phones, which come back online after busyMillis. */
private fun CloudApiStandIn.restart(call: CloudApiStandIn.Call, userId: Long, busyStatus: Int): MockResponse {
    val phones = owned(call, userId) ?: return fail(CloudApiStandIn.NOT_FOUND, "No such cloud phone")
    phones.firstOrNull { it.status != 1 }?.let { return fail(CloudApiStandIn.BAD_REQUEST, "${it.name} is not online") }
    phones.forEach { it.status = busyStatus }
    manage.timer.schedule(manage.busyMillis) { phones.forEach { if (it.status == busyStatus) it.status = 1 } }
    return ok(null)
}

private fun CloudApiStandIn.clear(call: CloudApiStandIn.Call, userId: Long): MockResponse {
    val phones = owned(call, userId) ?: return fail(CloudApiStandIn.NOT_FOUND, "No such cloud phone")
    phones.forEach { manage.galleryCleared[it.instanceId] = System.currentTimeMillis() }
    return ok(null)
}
