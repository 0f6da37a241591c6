package standin

import java.util.Timer
import java.util.WeakHashMap
import kotlin.concurrent.schedule
import okhttp3.mockwebserver.MockResponse

/** What managing the phones leaves on the stand-in: when each phone's gallery was last cleared, and how long a reboot or reset takes. */
class Manage {
    val galleryCleared = mutableMapOf<Long, Long>()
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
