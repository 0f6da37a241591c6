package com.talbera.device.listener

import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import com.talbera.basic.bean.ConnectTimeBean
import com.talbera.basic.bean.InstanceBean
import com.talbera.basic.bean.PlayerBean
import com.talbera.basic.bean.PlayerSwitchContext
import com.talbera.device.bean.SideMenuType
import com.sdk.cphone.coresdk.CPhoneControlCallBack
import com.sdk.cphone.coresdk.enums.ScanCode

/**
 * 播放会话的宿主回调。
 */
interface PlayerSessionHost {

    /**
     * Returns null when no play layout is available, so callers must check before use.
     */
    fun findPlayViewLayout(): ViewGroup?

    fun getMConnectTimeBean(): ConnectTimeBean

    fun getMPlayerBean(): PlayerBean

    /**
     * Star-projected, so elements read as Any?. Nothing but null can be added; replace the whole
     * list with setInstanceBeanList instead.
     */
    fun getInstanceBeanList(): MutableList<*>

    fun setInstanceBeanList(list: MutableList<*>)

    /**
     * This can be null before any instance is chosen. The setter accepts null to clear it.
     */
    fun getCurrentInsBean(): InstanceBean?

    fun setCurrentInsBean(bean: InstanceBean?)

    fun getClarityModel(): Int

    fun isShowModel(): Boolean

    fun changShowModelVariant()

    fun isShowFps(): Boolean

    fun isShowNavigationToolbar(): Boolean

    fun setShowNavigationToolbar(isShowNavigationToolbar: Boolean)

    fun setShowFps(isShowFps: Boolean)

    fun setShowModel(isShowModel: Boolean)

    fun showFloatWindow()

    fun hideController()

    fun showNavigationToolbar()

    /**
     * The list is passed alongside the target instance and shares the same untyped element rule.
     */
    fun executeConnect(instanceBean: InstanceBean, instanceList: MutableList<*>)

    fun updateDataState()

    fun setControllable(isAble: Boolean)

    fun updateUIState()

    fun clarityToggle(resolutionLevel: Int)

    fun clarityToggleSuccesses()

    fun audioQuiet(isNotQuiet: Boolean)

    fun startAudioTrans(params: String)

    fun startVideoTrans(params: String)

    fun startSensorTrans(params: String)

    fun sendKeyEvent(code: ScanCode)

    fun startPlayInit(viewGroup: ViewGroup)

    fun setPlayerViewOrientation(orientation: Int)

    fun getPlayerCallback(): CPhoneControlCallBack

    fun startPlay2FloatWindow()

    fun finishPlayer()

    /**
     * isOnDestroy tells the host whether the stop comes from activity teardown.
     */
    fun stopPlay(isOnDestroy: Boolean)

    fun changePlayState(playState: Int)

    fun updateProgress(progress: Int, message: String)

    fun powerTip()

    fun losePowerTip()

    fun losePower()

    fun shake()

    fun showErrorDialog(errorCode: Int, status: Int, message: String)

    fun showClipboard()

    fun rebootDevice()

    fun asFragmentActivity(): FragmentActivity

    /**
     * Returns a snapshot object instead of live fields.
     */
    fun getPlayerSwitchContextSnapshot(): PlayerSwitchContext

    /**
     * 控制弹窗功能执行
     */
    fun getMenuFunctionCallBack(type: SideMenuType)

    fun getPreviewUrl(): String

    fun quitPlay()

    fun clickSwitchInstance()

    fun closeProgress()
}
