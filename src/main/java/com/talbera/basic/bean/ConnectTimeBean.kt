package com.talbera.basic.bean

import java.io.Serializable

/** Times of one connection to a cloud phone, from the tap that opens the player to its first frame. */
class ConnectTimeBean : Serializable {
    var instanceId: Long? = 0L
    var instanceName: String? = ""
    var startClickTime: Long? = 0L
    var endReqAuthTime: Long? = null
    var endTimeFirstFrame: Long? = null
    var totalTime: Long? = null
}
