package com.talbera.basic.bean

import java.io.Serializable

/** The list the player was opened from, so it can switch to the phone before or after. */
data class PlayerSwitchContext(
    val instanceSource: String,
    val groupId: Long,
    val requestBean: InstanceReqBean,
    var nextPage: Int,
    var hasMore: Boolean,
    val pageSize: Int,
    val listStylePreset: String
) : Serializable {
    /** No list to switch through ("none"), until the player is given one. */
    constructor() : this("none", 0, InstanceReqBean(), 1, false, 300, "")
}
