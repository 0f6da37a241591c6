/*
 * Keeps a discover feed of 13 dated events and user 10001's pre-install groups of apps for each
 * server object, created on first use under a lock, and answers requests against them.
 * installMessageApi registers handlers that page the feed, create, rename and delete the caller's
 * groups, remove apps, list groups or one group's detail, and give an upload address. Groups and
 * apps draw ids from one shared counter, so no id repeats across the two. The upload handler reads
 * a file field of the form "name (N bytes)" and adds an app named by the file name without its
 * extension, at version 1.0.
 */
package standin

import java.util.WeakHashMap

/**
 * The discover feed, the users' pre-install groups and apps, and the groups of cloud phones whose
 * permissions the app sets, for [installMessageApi].
 */
class MessageArea {
    data class Event(val title: String, val introduce: String, val startTime: Long, val endTime: Long, val jumpUrl: String = "")
    data class PreInstallApp(val id: Long, val name: String, val fileName: String, val version: String, val size: Long) {
        val notAllowInstall get() = if (fileName.endsWith(".apk", true)) "0" else "1"
    }
    data class PreInstallGroup(val id: Long, val userId: Long, var name: String, val apps: MutableList<PreInstallApp> = mutableListOf()) {
        val code get() = "PG%06d".format(id)
    }

    val events = mutableListOf<Event>()
    val preInstallGroups = mutableListOf<PreInstallGroup>()
    private var nextId = 1L

    fun nextId() = nextId++

    init {
        val day = 86_400_000L
        val now = System.currentTimeMillis()
        for (i in 1..13) events += Event("Event $i", "What happens at event $i.", now - i * day, now + (30 - i) * day,
            if (i == 1) "/standin/page/event1.html" else "")
        preInstallGroups += PreInstallGroup(nextId(), 10001L, "Games", mutableListOf(
            PreInstallApp(nextId(), "Puzzle", "puzzle.apk", "2.1.0", 18_350_080), PreInstallApp(nextId(), "Racer", "racer.apk", "1.4", 52_428_800)))
        preInstallGroups += PreInstallGroup(nextId(), 10001L, "Tools", mutableListOf(PreInstallApp(nextId(), "Notes", "notes.xapk", "3.0", 4_194_304)))
    }
}

private val areas = WeakHashMap<CloudApiStandIn, MessageArea>()

/** This server's message-area state. */
val CloudApiStandIn.messageArea: MessageArea
    get() = synchronized(areas) { areas.getOrPut(this) { MessageArea() } }

internal fun CloudApiStandIn.installMessageApi() {
    val area = messageArea
    fun group(call: CloudApiStandIn.Call, userId: Long, id: String?) =
        area.preInstallGroups.firstOrNull { it.userId == userId && it.id == (id ?: call.fields["preinstallGroupId"])?.toLongOrNull() }
    fun groupOf(g: MessageArea.PreInstallGroup) = mapOf("preinstallGroupId" to g.id, "preinstallGroupName" to g.name,
        "preinstallGroupCode" to g.code, "preinstallAppList" to g.apps.map { mapOf("preinstallAppId" to "${it.id}",
            "preinstallAppName" to it.name, "preinstallAppIconFile" to absolute("/standin/img/app${it.id}.png"), "appVersion" to it.version, "fileName" to it.fileName) })
    fun appOf(a: MessageArea.PreInstallApp) = mapOf("preinstallAppId" to a.id, "preinstallAppName" to a.name, "fileName" to a.fileName,
        "appVersion" to a.version, "fileSize" to a.size, "notAllowInstall" to a.notAllowInstall, "preinstallAppIconFile" to absolute("/standin/img/app${a.id}.png"))

    // discover feed (GET_DISCOVER_LIST, blank): current, size
    blankRoutes["current"] = { call ->
        val current = call.fields["current"]?.toIntOrNull() ?: 1
        val size = call.fields["size"]?.toIntOrNull() ?: 10
        ok(mapOf("list" to area.events.drop((current - 1) * size).take(size).map {
            mapOf("title" to it.title, "introduce" to it.introduce, "bannerUrl" to absolute("/standin/img/event-${it.title}.png"),
                "startTime" to it.startTime, "endTime" to it.endTime, "jumpUrl" to if (it.jumpUrl.isEmpty()) "" else absolute(it.jumpUrl))
        }, "page" to mapOf("pageNo" to current, "pageTotal" to (area.events.size + size - 1) / size, "quantityTotal" to area.events.size)))
    }
    // create (PRE_INSTALL_GROUP_CREATE) or, with an id, rename (PRE_INSTALL_GROUP_RENAME)
    blankRoutes["preinstallGroupName"] = { call ->
        withUser(call) { userId ->
            val name = call.fields["preinstallGroupName"].orEmpty().trim()
            if (name.isEmpty()) return@withUser fail(CloudApiStandIn.BAD_REQUEST, "the group needs a name")
            if (call.fields["preinstallGroupId"] == null) {
                area.preInstallGroups += MessageArea.PreInstallGroup(area.nextId(), userId, name)
                return@withUser ok(null)
            }
            val g = group(call, userId, null) ?: return@withUser fail(CloudApiStandIn.NOT_FOUND, "no such group")
            g.name = name
            ok(null)
        }
    }
    // PRE_INSTALL_GROUP_DELETE
    blankRoutes["preinstallGroupId"] = { call ->
        withUser(call) { userId ->
            val g = group(call, userId, null) ?: return@withUser fail(CloudApiStandIn.NOT_FOUND, "no such group")
            area.preInstallGroups.remove(g)
            ok(null)
        }
    }
    // PRE_INSTALL_APP_REMOVE
    blankRoutes["preinstallAppId"] = { call ->
        withUser(call) { userId ->
            val id = call.fields["preinstallAppId"]?.toLongOrNull()
            val g = area.preInstallGroups.firstOrNull { g -> g.userId == userId && g.apps.any { it.id == id } }
                ?: return@withUser fail(CloudApiStandIn.NOT_FOUND, "no such app")
            g.apps.removeAll { it.id == id }
            ok(null)
        }
    }
    // No fields: the group list (PRE_INSTALL_GROUP_LIST, POST); a group's detail
    // (GET_PRE_INSTALL_GROUP_DETAIL, GET ?preinstallGroupId=) or the upload URL (GET_PRE_INSTALL_UPLOAD_URL, GET)
    blankRoutes[""] = { call ->
        withUser(call) { userId ->
            val detailOf = call.request.requestUrl?.queryParameter("preinstallGroupId")
            when {
                call.request.method != "GET" -> ok(area.preInstallGroups.filter { it.userId == userId }.map(::groupOf))
                detailOf != null -> group(call, userId, detailOf)?.let { g ->
                    ok(mapOf("preinstallGroupId" to g.id, "preinstallGroupName" to g.name, "preinstallAppList" to g.apps.map(::appOf)))
                } ?: fail(CloudApiStandIn.NOT_FOUND, "no such group")
                else -> ok(absolute(UPLOAD_PATH))
            }
        }
    }
    // the upload URL's target: the file and the group it goes to
    routes[UPLOAD_PATH] = { call ->
        withUser(call) { userId ->
            val g = group(call, userId, null) ?: return@withUser fail(CloudApiStandIn.NOT_FOUND, "no such group")
            val file = Regex("(.*) \\((\\d+) bytes\\)").matchEntire(call.fields["file"].orEmpty())
                ?: return@withUser fail(CloudApiStandIn.BAD_REQUEST, "no file")
            val (fileName, size) = file.destructured
            g.apps += MessageArea.PreInstallApp(area.nextId(), fileName.substringBeforeLast('.'), fileName, "1.0", size.toLong())
            ok(null)
        }
    }
}

private const val UPLOAD_PATH = "/preinstall-upload/app"
