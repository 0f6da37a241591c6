package com.sdk.cphone.play

/** When each connection phase ended (ms), reported with the first frame (500004). */
class ControlPhaseTiming {
    var startTimeWebsocket: Long? = null
    var endTimeWebsocket: Long? = null
    var endTimeRegister: Long? = null
    var endTimeSDP: Long? = null
    var endTimeCandidate: Long? = null
    var endTimeFirstFrame: Long? = null
    var reconnectionsWebsocket: Int = 0
}
