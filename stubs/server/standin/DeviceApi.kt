package standin

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.WeakHashMap
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import okhttp3.mockwebserver.MockResponse

/**
 * The stand-in's cloud phones: each user's phones (name, group, state, expiry) and groups, who has
 * claimed the free trial, and the live screen of each phone.
 */
class Devices {
    /**
     * status: 1 online, -1 offline, -2 maintenance, -4 banned. An online phone with at most 3 days left is expiring (3).
     * sharedIn: a copy of another account's phone as the account it is shared to sees it.
     */
    data class Phone(val instanceId: Long, var userId: Long, var name: String, var groupId: Long, var status: Int, var expTime: Long,
                     val createTime: Long, val region: String = "CN", var disableReason: String? = null, var osVersion: String = "12",
                     val sharedIn: Boolean = false) {
        val code get() = "CP%06d".format(instanceId)
        val expiring get() = status == 1 && expTime - System.currentTimeMillis() in 1..EXPIRING
        /** The group the group list shows it in: a phone in no group (0) is in the default group. */
        val listedGroupId get() = if (groupId == 0L) DEFAULT_GROUP else groupId
    }
    data class Group(val groupId: Long, val userId: Long, var name: String)

    val phones = mutableListOf<Phone>()
    val groups = mutableListOf<Group>()
    /** Users who have claimed their free trial phone, and how long such a phone lasts. */
    val trialClaimed = mutableSetOf<Long>()
    var trialDuration = DAY

    fun add(userId: Long, name: String, groupId: Long = 0, status: Int = 1, left: Long = 30 * DAY, region: String = "CN") =
        Phone((phones.maxOfOrNull { it.instanceId } ?: 100) + 1, userId, name, groupId, status, System.currentTimeMillis() + left,
            System.currentTimeMillis() - (1000 - phones.size) * 60_000L, region).also { phones.add(it) }

    companion object {
        const val DAY = 86_400_000L
        const val EXPIRING = 3 * DAY
        /** The group list's group of the phones in no group; groupId 0 in a request means all phones. */
        const val DEFAULT_GROUP = -1L
    }
}

private val allDevices = WeakHashMap<CloudApiStandIn, Devices>()

internal val CloudApiStandIn.devices: Devices get() = synchronized(allDevices) { allDevices.getOrPut(this) { Devices() } }

internal fun CloudApiStandIn.installDeviceApi() {
    devices.apply {
        groups += listOf(Devices.Group(1, 10001, "Work"), Devices.Group(2, 10001, "Games"))
        add(10001, "Phone 01", 1)
        add(10001, "Phone 02", 1, left = 2 * Devices.DAY)
        add(10001, "Phone 03", 2, status = -1)
        add(10001, "Phone 04", 2, status = -2)
        add(10001, "Phone 05", status = -4).disableReason = "Used against the terms of service"
        add(10001, "Phone 06", 2, left = -3_600_000L)
        add(10001, "Phone 07", left = 90 * Devices.DAY, region = "US")
    }
    val base = "/saas-api/cloud-client"
    routes["$base/user/get-experience-qual"] = { call -> withUser(call) { ok(if (it in devices.trialClaimed) 0 else 1) } }
    routes["$base/user/receive-instance"] = { call -> withUser(call) { receiveTrial(it) } }
    routes["$base/instance/subscribe-status-count"] = { call -> withUser(call) { statusCount(call, it) } }
    routes["$base/user/group-list"] = { call -> withUser(call) { groupList(call, it) } }
    routes["$base/instance/subscribe-page"] = { call -> withUser(call) { instancePage(call, it) } }
    routes["$base/instance/screen-cap"] = { call -> withUser(call) { screenCaps(call, it) } }
    routes["$base/instance/screen-cap/image"] = ::screenImage
    blankRoutes["instanceId"] = { call -> withUser(call) { instanceInfo(call, it) } }
}

private fun CloudApiStandIn.receiveTrial(userId: Long): MockResponse {
    if (userId in devices.trialClaimed) return fail(CloudApiStandIn.BAD_REQUEST, "The free trial has already been claimed")
    devices.trialClaimed += userId
    return ok(phone(devices.add(userId, "Trial phone", left = devices.trialDuration)))
}

/** The user's own phones, and those shared to the user as the user sees them: in no group, ending with the share. */
internal fun CloudApiStandIn.phonesOf(userId: Long) = devices.phones.filter { it.userId == userId } +
    sharing.shares.filter { it.live && it.toUser == userId }.map { s ->
        devices.phones.first { it.instanceId == s.instanceId }.copy(groupId = 0, expTime = s.endTime, sharedIn = true)
    }

/** The user's phones in the request's group (0 all, [Devices.DEFAULT_GROUP] those in no group), bound to its proxyId (0 any), whose name or code holds its keyword. */
private fun CloudApiStandIn.matching(call: CloudApiStandIn.Call, userId: Long, withGroup: Boolean = true): List<Devices.Phone> {
    val keyword = call.fields["keyword"].orEmpty()
    val groupId = if (withGroup) call.fields["groupId"]?.toLong() ?: 0 else 0
    val proxyId = call.fields["proxyId"]?.toLongOrNull() ?: 0
    return phonesOf(userId).filter {
        (groupId == 0L || it.listedGroupId == groupId) && (proxyId == 0L || proxies.bindings[it.instanceId] == proxyId) &&
            (it.name.contains(keyword, true) || it.code.contains(keyword, true))
    }
}

/** The phones in the states the request's flags (online, expiringSoon, offline, maintain, disable) ask for; all without a flag. */
private fun CloudApiStandIn.Call.byState(phones: List<Devices.Phone>): List<Devices.Phone> {
    val flags = mapOf("online" to 1, "offline" to -1, "maintain" to -2, "disable" to -4).filterKeys { fields[it] == "1" }.values
    val expiring = fields["expiringSoon"] == "1"
    if (flags.isEmpty() && !expiring) return phones
    return phones.filter { it.status in flags || (expiring && it.expiring) }
}

private fun CloudApiStandIn.statusCount(call: CloudApiStandIn.Call, userId: Long): MockResponse {
    val phones = matching(call, userId)
    return ok(mapOf("totalCount" to phones.size, "onlineCount" to phones.count { it.status == 1 },
        "expiringCount" to phones.count { it.expiring }, "offlineCount" to phones.count { it.status == -1 },
        "maintainCount" to phones.count { it.status == -2 }, "disableCount" to phones.count { it.status == -4 }))
}

private fun CloudApiStandIn.groupList(call: CloudApiStandIn.Call, userId: Long): MockResponse {
    val phones = call.byState(matching(call, userId, withGroup = false))
    return ok((devices.groups.filter { it.userId == userId } + Devices.Group(Devices.DEFAULT_GROUP, userId, "Default")).map { group ->
        mapOf("groupId" to group.groupId, "groupName" to group.name, "instanceCount" to phones.count { it.listedGroupId == group.groupId })
    })
}

private fun CloudApiStandIn.instancePage(call: CloudApiStandIn.Call, userId: Long): MockResponse {
    val byName = compareBy<Devices.Phone, String>(String.CASE_INSENSITIVE_ORDER) { it.name }.thenBy { it.instanceId }
    val order = if (call.fields["sortType"] == "2") compareBy<Devices.Phone> { it.createTime }.thenBy { it.instanceId } else byName
    val all = call.byState(matching(call, userId)).sortedWith(if (call.fields["sortWay"] == "2") order.reversed() else order)
    val pageNo = call.fields["pageNo"]?.toInt() ?: 1
    val size = call.fields["pageSize"]?.toInt() ?: 20
    return ok(mapOf(
        "list" to all.drop((pageNo - 1) * size).take(size).map(::phone),
        "page" to mapOf("pageNo" to pageNo, "pageTotal" to (all.size + size - 1) / size, "quantityTotal" to all.size)
    ))
}

/** Where each asked-for phone of the user that is online shows its screen. */
private fun CloudApiStandIn.screenCaps(call: CloudApiStandIn.Call, userId: Long): MockResponse {
    val ids = keys(call, "instanceIds").mapNotNull { it.toLongOrNull() }
    return ok(phonesOf(userId).filter { it.instanceId in ids && it.status == 1 }.map {
        mapOf("instanceId" to it.instanceId, "url" to absolute("/saas-api/cloud-client/instance/screen-cap/image?instanceId=${it.instanceId}"))
    })
}

/**
 * The phone's screen now, as a JPEG of the asked quality and scale (percent of 720 x 1280): its
 * colour, an app grid, and a bar that grows with the seconds of the minute.
 */
private fun CloudApiStandIn.screenImage(call: CloudApiStandIn.Call): MockResponse {
    val url = call.request.requestUrl!!
    val phone = devices.phones.firstOrNull { it.instanceId == url.queryParameter("instanceId")?.toLongOrNull() && it.status == 1 }
        ?: return MockResponse().setResponseCode(404)
    val scale = (url.queryParameter("scale")?.toIntOrNull() ?: 50).coerceIn(5, 100)
    val (w, h) = 720 * scale / 100 to 1280 * scale / 100
    val image = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
    image.createGraphics().apply {
        color = Color.getHSBColor((phone.instanceId * 37 % 360) / 360f, 0.45f, 0.85f)
        fillRect(0, 0, w, h)
        color = Color.WHITE
        val left = (w - 3 * w / 5 - w / 8) / 2
        for (i in 0 until 16) fillRoundRect(left + i % 4 * w / 5, h / 8 + i / 4 * w / 5, w / 8, w / 8, w / 30, w / 30)
        fillRect(0, h - h / 20, w * (System.currentTimeMillis() / 1000 % 60 + 1).toInt() / 60, h / 20)
        dispose()
    }
    val out = ByteArrayOutputStream()
    ImageIO.getImageWritersByFormatName("jpeg").next().apply {
        output = ImageIO.createImageOutputStream(out)
        write(null, IIOImage(image, null, null), defaultWriteParam.apply {
            compressionMode = ImageWriteParam.MODE_EXPLICIT
            compressionQuality = (url.queryParameter("quality")?.toIntOrNull() ?: 90).coerceIn(1, 100) / 100f
        })
        dispose()
    }
    return bytes("image/jpeg", out.toByteArray())
}

private fun CloudApiStandIn.instanceInfo(call: CloudApiStandIn.Call, userId: Long): MockResponse {
    val id = call.fields["instanceId"]?.toLongOrNull()
    val phone = phonesOf(userId).firstOrNull { it.instanceId == id } ?: return fail(CloudApiStandIn.NOT_FOUND, "No such cloud phone")
    return ok(phone(phone))
}

private fun CloudApiStandIn.phone(p: Devices.Phone): Map<String, Any?> {
    val left = p.expTime - System.currentTimeMillis()
    return mapOf("instanceId" to p.instanceId, "instanceName" to p.name, "tagName" to p.name, "instanceCode" to p.code, "groupId" to p.groupId,
        "region" to p.region, "osVersion" to p.osVersion, "spuIcon" to absolute("/standin/img/spu-${p.region}.png"), "disableMark" to if (p.status == -4) 1 else 0,
        "maintainMark" to if (p.status == -2) 1 else 0, "offlineMark" to if (p.status == -1) 1 else 0, "disableReason" to p.disableReason,
        "insShareStatus" to if (p.sharedIn) 2 else shareStatus(p), "insShareCodeStatus" to if (p.sharedIn) 0 else shareCodeStatus(p), "proxyIpId" to (proxies.bindings[p.instanceId] ?: 0), "expTime" to p.expTime, "expReminderMark" to if (p.expiring) 1 else 0,
        "expReminder" to if (p.expiring) "Expires in ${left / 3_600_000} h, renew to keep it" else null)
}
