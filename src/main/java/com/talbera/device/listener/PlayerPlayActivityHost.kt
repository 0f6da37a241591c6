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
 * Adds activity-level views, SDK managers and line-switch state on top of the session callbacks.
 */
interface PlayerPlayActivityHost : PlayerSessionHost {

    fun getViewBinding(): DeviceActivityPlayerBinding

    fun getSessionUi(): PlayerSessionUiFlags

    fun getPlayerMenuDialog(): PlayerMenuDialog

    fun getPlaySDKManager(): PlayerSdkManager

    fun getPlaySDKCallbackManager(): PlayerSdkCallbackManager

    fun getAbnormalUiController(): PlayerAbnormalUiController

    /**
     * The adapter, line bean and float view start out nullable, and the host owns them. Callers
     * must handle null until the matching setter runs.
     */
    fun getLineSwitchAdapter(): BaseRvAdapter2<*>?

    fun setLineSwitchAdapter(adapter: BaseRvAdapter2<*>?)

    fun getCurrentLineSwitchBean(): LineSwitchBean?

    fun setCurrentLineSwitchBean(bean: LineSwitchBean?)

    /**
     * The list is star-projected, so callers cannot add elements and must cast what they read.
     */
    fun getCheckLineUrlList(): MutableList<*>

    fun getPlayerFloatView(): PlayerFloatView?

    fun setPlayerFloatView(view: PlayerFloatView?)

    fun endLoad()

    fun startLoad()

    fun togglePlayerFloatViewVisible(isVisibility: Boolean)

    fun isWifiNetwork(): Boolean

    /**
     * The orientation is passed as a Float.
     */
    fun showControlDialog(screenOrientation: Float)

    fun isShowFloatWindow(): Boolean

    fun markPendingInstanceSwitch()

    fun persistPlayerSessionSnapshot()

    fun hasEnteredBackgroundForError(): Boolean

    fun markBackgroundError()

    fun showFloatTipFromFloatWindow(errorCode: Int, status: Int, message: String)
}
