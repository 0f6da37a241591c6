package com.talbera.basic.bean

import java.io.Serializable

/** One phone's play authorisation (INSTANCE_PLAY_AUTH): the token and the stream server to connect to. */
class PlayerBean : Serializable {
    var token = ""
    var instanceId = 0L
    var currentGateway: String? = null
    var instanceControlInfo: InstanceControlInfo? = null

    class InstanceControlInfo : Serializable {
        var protocol = ""
        var gateway = ""
        var tcpPort = 0
        var extraParams = ""
        /** The phone's network lines (carrier CTCC / CUCC / CMCC, or DEFAULT), each a gateway of the same stream service. */
        var lines: List<Line> = emptyList()
    }

    class Line : Serializable {
        var lineType = ""
        var gateway = ""
    }
}
