/*
 * Each class fixes its cmdCode in the constructor, so a caller only fills the fields. toJSON then
 * writes those fields beside cmdCode and sessionId.
 */
package com.sdk.cphone.ws.packet

import com.sdk.cphone.ws.vo.Candidate
import com.sdk.cphone.ws.vo.ClarityLevel
import com.sdk.cphone.ws.vo.SystemEventData

class DataProtocolPacket : BaseProtocolPacket("syncConfig") {
    /**
     * Private with only a setter, yet still serialised, because Gson reads fields directly.
     */
    private var data: Any? = null

    fun setData(data: Any?) {
        this.data = data
    }
}

class ICEPacket : BaseProtocolPacket("sendCandidate") {
    /**
     * Left null, this field is omitted from the JSON, since Gson skips nulls by default.
     */
    var candidate: Candidate? = null
}

class OnStopAVPacket : BaseProtocolPacket("onStopAV") {
    var mode: Int = 0
}

class PermissionStatusPacket : BaseProtocolPacket("permissionStatus") {
    var status: Int = 0
}

class RegisterPacket : BaseProtocolPacket("register") {
    var userId: Long = 0
    var insId: Long = 0
    var token: String? = null
    var noOpsTime: Int = 0
    var version: Long = 0
    var extraParams: String? = null
}

class ResolutionPacket : BaseProtocolPacket("setResolution") {
    var params: ClarityLevel? = null
}

class SdpPacket : BaseProtocolPacket("onSendSdp") {
    var sdp: String? = null
}

class SystemEventPacket : BaseProtocolPacket("systemEvent") {
    var data: SystemEventData? = null
}
