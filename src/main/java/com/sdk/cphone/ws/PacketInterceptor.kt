/*
 * Hooks that run before and after a packet is sent.
 */
package com.sdk.cphone.ws

import com.sdk.cphone.ws.packet.BaseProtocolPacket

interface PacketInterceptor {
    fun beforeSend(packet: BaseProtocolPacket): BaseProtocolPacket?

    fun afterSend(packet: BaseProtocolPacket)
}
