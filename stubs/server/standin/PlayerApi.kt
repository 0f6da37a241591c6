package standin

import java.util.WeakHashMap

private val allSignalling = WeakHashMap<CloudApiStandIn, SignallingStandIn>()

/** The stream service of the stand-in's cloud phones, started when a phone is first played. */
internal val CloudApiStandIn.signalling: SignallingStandIn
    get() = synchronized(allSignalling) {
        allSignalling.getOrPut(this) {
            SignallingStandIn { id -> devices.phones.find { it.instanceId == id }?.expTime }.apply { start() }
        }
    }

/** INSTANCE_PLAY_AUTH: a play token per phone asked for, and the stream service to register on, by either of its two lines (both this machine). */
internal fun CloudApiStandIn.installPlayerApi() {
    routes["/saas-api/cloud-client/instance/control-request"] = { call ->
        withUser(call) { userId ->
            val ids = keys(call, "instanceIds").mapNotNull { it.toLongOrNull() }
            val phones = ids.mapNotNull { id -> phonesOf(userId).find { it.instanceId == id } }
            if (ids.isEmpty() || phones.size != ids.size) fail(CloudApiStandIn.BAD_REQUEST, "no such cloud phone")
            else ok(phones.map {
                mapOf("instanceId" to it.instanceId, "token" to signalling.issue(userId, it.instanceId),
                    "instanceControlInfo" to mapOf("protocol" to "ws", "gateway" to "127.0.0.1", "tcpPort" to signalling.port, "extraParams" to "",
                        "lines" to listOf(mapOf("lineType" to "DEFAULT", "gateway" to "127.0.0.1"), mapOf("lineType" to "CTCC", "gateway" to "localhost"))))
            })
        }
    }
}
