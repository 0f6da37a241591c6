/*
 * Extends the playback session host with what a player activity exposes: its view binding, UI
 * flags, SDK and callback managers, abnormal-state controller and line-switch state. Code given
 * this host can start and end loading, toggle the float view, open the control dialog, record
 * background errors and persist session snapshots through one interface.
 */
package com.talbera.device.listener

import com.talbera.basic.bean.LineSwitchBean
import com.talbera.bizlibrary.adapter.BaseRvAdapter2
import com.talbera.device.biz.player.PlayerAbnormalUiController
import com.talbera.device.biz.player.PlayerSdkCallbackManager
import com.talbera.device.biz.player.PlayerSdkManager
import com.talbera.device.biz.player.PlayerSessionUiFlags
import com.talbera.device.databinding.DeviceActivityPlayerBinding
import com.talbera.device.dialog.PlayerMenuDialog
import com.talbera.device.widget.PlayerFloatView

/**
 * Implementers must also supply every PlayerSessionHost member, so one object serves both
 * contracts.
 */
interface PlayerPlayActivityHost : PlayerSessionHost {

    val viewBinding: DeviceActivityPlayerBinding

    val sessionUi: PlayerSessionUiFlags

    var playerMenuDialog: PlayerMenuDialog?

    val playSDKManager: PlayerSdkManager

    val playSDKCallbackManager: PlayerSdkCallbackManager

    val abnormalUiController: PlayerAbnormalUiController

    /**
     * The adapter, line bean and float view start out null, and the host owns them. Callers
     * must handle null until they are set.
     */
    var lineSwitchAdapter: BaseRvAdapter2<LineSwitchBean>?

    var currentLineSwitchBean: LineSwitchBean?

    val checkLineUrlList: MutableList<LineSwitchBean>

    var playerFloatView: PlayerFloatView?

    fun endLoad()

    fun startLoad()

    fun togglePlayerFloatViewVisible(isVisibility: Boolean)

    fun isWifiNetwork(): Boolean

    fun showControlDialog(screenOrientation: Float)

    fun isShowFloatWindow(): Boolean

    fun markPendingInstanceSwitch()

    fun persistPlayerSessionSnapshot()

    fun hasEnteredBackgroundForError(): Boolean

    fun markBackgroundError()

    fun showFloatTipFromFloatWindow(errorCode: Int, status: Int, message: String)
}
