/*
 * Keeps each server object's shares and transfers in memory, in a weak map keyed by that object. A
 * share's end time must fall within both the phone's expiry and the cap that installSharingApi
 * sets in systemConfig. A share to an account sets toUser at once, while a code share gets it when
 * another account redeems the code. Renewal moves endTime later, and cancelling removes the share.
 * Only shares whose endTime is still ahead count, and expired ones stay in the list. A transfer
 * uses up the code stored in users.codes, gives each phone that is not shared to the receiving
 * account, and logs every attempt.
 */
package standin

import java.util.WeakHashMap
import okhttp3.mockwebserver.MockResponse

/**
 * Shares and transfers of cloud phones: a phone shared to an account (or by a code, which one other
 * account may take once) shows under that account's "shared to me" until the share ends or is
 * cancelled; a transferred phone moves to the receiving account. A phone has at most one share.
 */
class Sharing {
    data class Share(val instanceId: Long, val fromUser: Long, var toUser: Long?, val code: String?, var endTime: Long) {
        val live get() = endTime > System.currentTimeMillis()
    }
    data class Transfer(val fromUser: Long, val receiveAccount: String, val receiveNickName: String, val insCode: String,
                        val productName: String, val leftControlTime: Long, val transferTime: Long, val result: Int)

    val shares = mutableListOf<Share>()
    val transfers = mutableListOf<Transfer>()
}

private val allSharing = WeakHashMap<CloudApiStandIn, Sharing>()

internal val CloudApiStandIn.sharing: Sharing get() = synchronized(allSharing) { allSharing.getOrPut(this) { Sharing() } }

private const val HOUR = 3_600_000L

internal fun CloudApiStandIn.installSharingApi() {
    systemConfig["rms_share_max_duration"] = "${30 * 24 * 3600}"
    val base = "/saas-api/cloud-client/instance"
    routes["$base/account-share"] = { call -> withUser(call) { share(call, it, call.fields["beShareAcctNo"].orEmpty()) } }
    routes["$base/create-share-code"] = { call -> withUser(call) { share(call, it, null) } }
    routes["$base/code-share"] = { call -> withUser(call) { redeem(call, it) } }
    routes["$base/share-record-page"] = { call -> withUser(call) { page(call, records(it, call.fields["userRole"])) } }
    routes["$base/share-code-page"] = { call -> withUser(call) { user -> page(call, sharing.shares.filter { it.live && it.fromUser == user && it.code != null }) } }
    routes["$base/share-record-details"] = { call -> withUser(call) { details(call, records(it, call.fields["userRole"])) } }
    routes["$base/share-code-details"] = { call -> withUser(call) { user -> details(call, sharing.shares.filter { it.live && it.fromUser == user && it.code != null }) } }
    routes["$base/share-renewal"] = { call -> withUser(call) { renew(call, byPhone(call, it)) } }
    routes["$base/share-code-renewal"] = { call -> withUser(call) { renew(call, byCode(call, it)) } }
    routes["$base/share-cancel"] = { call -> withUser(call) { sharing.shares.removeAll(byPhone(call, it)); ok(null) } }
    routes["$base/share-code-cancel"] = { call -> withUser(call) { sharing.shares.removeAll(byCode(call, it)); ok(null) } }
    blankRoutes["receiveAccount"] = { call -> withUser(call) { transfer(call, it) } }
    blankRoutes["pageSize"] = { call -> withUser(call) { user -> transferPage(call, user) } }
}

/** A second account, 10002 (friend@example.com), to share and transfer to. */
fun CloudApiStandIn.addFriend() {
    accounts[10002L] = CloudApiStandIn.Account(10002L, "friend@example.com", "Friend")
    users.profiles[10002L] = UserState.Profile("13800000002", "friend@example.com", "friend1234")
}

/** insShareStatus of an owner's phone: 1 while shared to an account. */
internal fun CloudApiStandIn.shareStatus(p: Devices.Phone) = if (sharing.shares.any { it.live && it.instanceId == p.instanceId && it.code == null }) 1 else 0

/** insShareCodeStatus of an owner's phone: 1 while it has a share code. */
internal fun CloudApiStandIn.shareCodeStatus(p: Devices.Phone) = if (sharing.shares.any { it.live && it.instanceId == p.instanceId && it.code != null }) 1 else 0

/** Live shares by the user to accounts (role 1) or to the user by account or code (role 2). */
private fun CloudApiStandIn.records(userId: Long, role: String?) = sharing.shares.filter {
    it.live && if (role == "2") it.toUser == userId else it.fromUser == userId && it.code == null
}

private fun CloudApiStandIn.byPhone(call: CloudApiStandIn.Call, userId: Long) = keys(call, "instanceIds").let { ids ->
    sharing.shares.filter { it.live && it.fromUser == userId && it.code == null && "${it.instanceId}" in ids }
}

private fun CloudApiStandIn.byCode(call: CloudApiStandIn.Call, userId: Long) = keys(call, "shareCodes").let { codes ->
    sharing.shares.filter { it.live && it.fromUser == userId && it.code in codes }
}

private fun CloudApiStandIn.phoneOf(s: Sharing.Share) = devices.phones.first { it.instanceId == s.instanceId }

private fun CloudApiStandIn.info(s: Sharing.Share): Map<String, Any?> {
    val p = phoneOf(s)
    return mapOf("instanceId" to p.instanceId, "instanceName" to p.name, "instanceCode" to p.code, "spuIcon" to absolute("/standin/img/spu-${p.region}.png"),
        "shareCode" to s.code.orEmpty(), "shareFromAcc" to accounts[s.fromUser]?.acctNo, "shareToAcc" to s.toUser?.let { accounts[it]?.acctNo }.orEmpty(),
        "expTime" to p.expTime, "shareEndTime" to s.endTime)
}

private fun CloudApiStandIn.page(call: CloudApiStandIn.Call, all: List<Sharing.Share>): MockResponse {
    val keyword = call.fields["keyword"].orEmpty()
    val found = all.filter { s -> phoneOf(s).let { it.name.contains(keyword, true) || it.code.contains(keyword, true) } || s.code?.contains(keyword, true) == true }
    val pageNo = call.fields["pageNo"]?.toInt() ?: 1
    val size = call.fields["pageSize"]?.toInt() ?: 20
    return ok(mapOf("list" to found.drop((pageNo - 1) * size).take(size).map(::info),
        "page" to mapOf("pageNo" to pageNo, "pageTotal" to (found.size + size - 1) / size, "quantityTotal" to found.size)))
}

private fun CloudApiStandIn.details(call: CloudApiStandIn.Call, all: List<Sharing.Share>): MockResponse {
    val share = all.firstOrNull { "${it.instanceId}" == call.fields["instanceId"] } ?: return fail(CloudApiStandIn.NOT_FOUND, "This cloud phone is not shared")
    return ok(info(share))
}

/** The asked time in ms: shareInterval hours or days. */
private fun duration(call: CloudApiStandIn.Call) = (call.fields["shareInterval"]?.toLongOrNull() ?: 0) * if (call.fields["durationType"] == "day") 24 * HOUR else HOUR

/** Why a share may not end at [end]: past the phone's expiry, or longer from now than the cap. */
private fun CloudApiStandIn.tooLong(p: Devices.Phone, end: Long): String? {
    val cap = (systemConfig["rms_share_max_duration"]?.toLongOrNull() ?: 0) * 1000
    return when {
        end > p.expTime -> "The share would outlast the cloud phone"
        cap > 0 && end - System.currentTimeMillis() > cap -> "The share would be longer than allowed"
        else -> null
    }
}

private fun success(name: String, code: String, end: Long) = mapOf("instanceName" to name, "shareCode" to code, "shareEndTime" to end)
private fun failure(name: String, reason: String) = mapOf("instanceName" to name, "reason" to reason)

/** Shares the user's phones to [account], or with a new code each when it is null. */
private fun CloudApiStandIn.share(call: CloudApiStandIn.Call, userId: Long, account: String?): MockResponse {
    val toUser = account?.let { findUser(it) ?: return fail(CloudApiStandIn.BAD_REQUEST, "No account $it") }
    if (toUser == userId) return fail(CloudApiStandIn.BAD_REQUEST, "You can't share to yourself")
    val ms = duration(call)
    if (ms < HOUR) return fail(CloudApiStandIn.BAD_REQUEST, "Share for at least an hour")
    val done = mutableListOf<Map<String, Any>>()
    val failed = mutableListOf<Map<String, Any>>()
    for (id in keys(call, "instanceIds")) {
        val p = devices.phones.firstOrNull { "${it.instanceId}" == id && it.userId == userId }
            ?: return fail(CloudApiStandIn.NOT_FOUND, "No such cloud phone")
        val end = System.currentTimeMillis() + ms
        val reason = when {
            p.expTime - System.currentTimeMillis() < HOUR -> "Under an hour left"
            sharing.shares.any { it.live && it.instanceId == p.instanceId } -> "Already shared"
            else -> tooLong(p, end)
        }
        if (reason != null) { failed += failure(p.name, reason); continue }
        val code = if (toUser == null) (1..8).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("") else null
        sharing.shares += Sharing.Share(p.instanceId, userId, toUser, code, end)
        done += success(p.name, code.orEmpty(), end)
    }
    return ok(mapOf("successList" to done, "failList" to failed))
}

/** Takes the phones of share codes no one has taken yet. */
private fun CloudApiStandIn.redeem(call: CloudApiStandIn.Call, userId: Long): MockResponse {
    val done = mutableListOf<Map<String, Any>>()
    val failed = mutableListOf<Map<String, Any>>()
    for (code in keys(call, "shareCodes").filter { it.isNotEmpty() }) {
        val s = sharing.shares.firstOrNull { it.live && it.code.equals(code, true) }
        when {
            s == null -> failed += failure(code, "No such share code")
            s.toUser != null -> failed += failure(phoneOf(s).name, "The code has been used")
            s.fromUser == userId -> failed += failure(phoneOf(s).name, "It is your own cloud phone")
            else -> { s.toUser = userId; done += success(phoneOf(s).name, s.code!!, s.endTime) }
        }
    }
    return ok(mapOf("successList" to done, "failList" to failed))
}

private fun CloudApiStandIn.renew(call: CloudApiStandIn.Call, shares: List<Sharing.Share>): MockResponse {
    val ms = duration(call)
    if (shares.isEmpty()) return fail(CloudApiStandIn.NOT_FOUND, "No such share")
    if (ms < HOUR) return fail(CloudApiStandIn.BAD_REQUEST, "Add at least an hour")
    val done = mutableListOf<Map<String, Any>>()
    val failed = mutableListOf<Map<String, Any>>()
    for (s in shares) {
        val p = phoneOf(s)
        val reason = tooLong(p, s.endTime + ms)
        if (reason != null) failed += failure(p.name, reason) else { s.endTime += ms; done += success(p.name, s.code.orEmpty(), s.endTime) }
    }
    return ok(mapOf("successList" to done, "failList" to failed))
}

/** Moves the user's phones to the receiving account, once the code sent to the user's phone or mail is given. */
private fun CloudApiStandIn.transfer(call: CloudApiStandIn.Call, userId: Long): MockResponse {
    val profile = users.profiles.getValue(userId)
    val sent = listOf(profile.mobile, profile.mail).firstOrNull { it.isNotEmpty() && users.codes[it] != null }
    if (sent == null || users.codes[sent] != call.fields["smsCode"]) return fail(CloudApiStandIn.BAD_REQUEST, "Wrong or expired code")
    users.codes.remove(sent)
    val account = call.fields["receiveAccount"].orEmpty()
    val toUser = findUser(account) ?: return fail(CloudApiStandIn.BAD_REQUEST, "No account $account")
    if (toUser == userId) return fail(CloudApiStandIn.BAD_REQUEST, "You can't transfer to yourself")
    val done = mutableListOf<Map<String, Any>>()
    val failed = mutableListOf<Map<String, Any>>()
    val now = System.currentTimeMillis()
    for (id in keys(call, "instanceIds")) {
        val p = devices.phones.firstOrNull { "${it.instanceId}" == id && it.userId == userId } ?: continue
        val shared = sharing.shares.any { it.live && it.instanceId == p.instanceId }
        if (shared) failed += failure(p.name, "Stop sharing it first") else { p.userId = toUser; p.groupId = 0; done += failure(p.name, "") }
        sharing.transfers += Sharing.Transfer(userId, account, accounts[toUser]?.nickname.orEmpty(), p.code, "Cloud phone ${p.region}",
            p.expTime - now, now, if (shared) 0 else 1)
    }
    return ok(mapOf("successList" to done, "failList" to failed))
}

private fun CloudApiStandIn.transferPage(call: CloudApiStandIn.Call, userId: Long): MockResponse {
    val all = sharing.transfers.filter { it.fromUser == userId }.sortedByDescending { it.transferTime }
    val pageNo = call.fields["pageNo"]?.toInt() ?: 1
    val size = call.fields["pageSize"]?.toInt() ?: 20
    return ok(mapOf("list" to all.drop((pageNo - 1) * size).take(size).map {
        mapOf("receiveAccount" to it.receiveAccount, "receiveNickName" to it.receiveNickName, "insCode" to it.insCode, "productName" to it.productName,
            "leftControlTime" to it.leftControlTime, "transferTime" to it.transferTime, "transferResult" to it.result)
    }, "page" to mapOf("pageNo" to pageNo, "pageTotal" to (all.size + size - 1) / size, "quantityTotal" to all.size)))
}
