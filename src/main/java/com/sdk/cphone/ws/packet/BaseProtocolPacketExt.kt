/*
 * Adds a params field that Gson writes into the packet's JSON.
 */
package com.sdk.cphone.ws.packet

open class BaseProtocolPacketExt(cmd: String) : BaseProtocolPacket(cmd) {
    var params: Any? = null
}
