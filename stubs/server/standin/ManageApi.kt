package standin

import java.util.Timer
import java.util.WeakHashMap
import kotlin.concurrent.schedule
import okhttp3.mockwebserver.MockResponse

/** What managing the phones leaves on the stand-in (groups and names are kept in Devices): when each phone's gallery was last cleared, and how long a reboot or reset takes. */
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
    routes["$base/user/create-group"] = { call -> withUser(call) { nameGroup(call, it, null) } }
    routes["$base/user/rename-group"] = { call -> withUser(call) { nameGroup(call, it, call.fields["groupId"]?.toLongOrNull()) } }
    routes["$base/user/remove-group"] = { call -> withUser(call) { removeGroup(call, it) } }
    routes["$base/user/group-move-instance"] = { call -> withUser(call) { moveToGroup(call, it) } }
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
