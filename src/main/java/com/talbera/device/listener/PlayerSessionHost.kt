/*
 * Defines the callbacks a playback session needs from its host screen. These cover finding the
 * view group to render into, holding connection, player and instance state, and starting,
 * switching, stopping and tuning playback and its audio, video and sensor streams. It also covers
 * UI reactions such as the float window, toolbar, progress, power tips, error dialogs and the
 * clipboard. It exposes the SDK control callback and a switch-context snapshot as well.
 */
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
     * Nullable, so callers must handle a host that has no play view layout.
     */
    fun findPlayViewLayout(): ViewGroup?

    var mConnectTimeBean: ConnectTimeBean?

    var mPlayerBean: PlayerBean?

    /** The phones the player switches through, in the order of the list it was opened from. */
    var instanceBeanList: MutableList<InstanceBean>

    /**
     * This can be null before any instance is chosen.
     */
    var currentInsBean: InstanceBean?

    val clarityModel: Int

    var isShowModel: Boolean

    fun changShowModelVariant()

    var isShowFps: Boolean

    var isShowNavigationToolbar: Boolean

    fun showFloatWindow()

    fun hideController()

    fun showNavigationToolbar()

    /**
     * Takes the target instance, which may be null, together with the list of instances it is
     * switched among.
     */
    fun executeConnect(instanceBean: InstanceBean?, instanceList: List<InstanceBean>)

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

    fun startPlayInit(viewGroup: ViewGroup?)

    fun setPlayerViewOrientation(orientation: Int)

    val playerCallback: CPhoneControlCallBack

    fun startPlay2FloatWindow()

    fun finishPlayer()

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

    val playerSwitchContextSnapshot: PlayerSwitchContext

    /**
     * 控制弹窗功能执行
     */
    fun getMenuFunctionCallBack(type: SideMenuType)

    /**
     * Declared non-null, so the host must always hold some string here.
     */
    var previewUrl: String

    fun quitPlay()

    fun clickSwitchInstance()

    fun closeProgress()
}
