/*
 * Captures one player session (instances, switch context, current instance, connection timing,
 * preview URL and UI flags) as a single value object that PlayerSessionStore writes as JSON.
 */
package com.talbera.device.biz.player

import com.talbera.basic.bean.ConnectTimeBean
import com.talbera.basic.bean.InstanceBean
import com.talbera.basic.bean.PlayerSwitchContext

data class PlayerSessionSnapshot(
    val instanceList: List<InstanceBean>,
    val switchContext: PlayerSwitchContext,
    val currentInstance: InstanceBean?,
    val connectTimeBean: ConnectTimeBean?,
    val previewUrl: String?,
    val isAbnormalSession: Boolean,
    val wasConnected: Boolean,
    val isShowModel: Boolean,
    val isShowNavigationToolbar: Boolean,
    val savedAt: Long
)
