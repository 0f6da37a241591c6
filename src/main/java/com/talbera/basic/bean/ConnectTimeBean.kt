package com.talbera.basic.bean

import java.io.Serializable

/** Times of one connection to a cloud phone, from the tap that opens the player. */
class ConnectTimeBean : Serializable {
    var instanceId = 0L
    var instanceName = ""
    var startClickTime = 0L
}
