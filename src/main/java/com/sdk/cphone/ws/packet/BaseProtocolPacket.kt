package com.sdk.cphone.ws.packet

import com.google.gson.Gson

/**
 * A signalling message: JSON keyed by cmdCode, stamped with the connection's sessionId when sent.
 */
open class BaseProtocolPacket(val cmdCode: String) {
    var sessionId: String? = null

    fun toJSON(): String = Gson().toJson(this)
}
