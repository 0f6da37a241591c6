/*
 * Value objects carried inside signalling packets, such as Candidate in ICEPacket and ClarityLevel
 * in ResolutionPacket.
 */
package com.sdk.cphone.ws.vo

data class Candidate(val candidate: String, val sdpMLineIndex: Int, val sdpMid: String)

data class ClarityLevel(val level: Int)

class ClientConfigItem {
    var clientInputMethod: Int = 0
}

class DisplayParam {
    var resolutionLevel: Int = 0
    var playAudio: Int = 1
    var enctype: Int = 2
}

class SystemEventData {
    var opType: String? = null
    var text: String? = null
    var paste: Boolean = false
}
