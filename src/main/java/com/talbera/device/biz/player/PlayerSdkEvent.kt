/*
 * Models each callback the player SDK can raise as one subtype of a sealed class, so one `when`
 * can cover every case. The object subtypes carry no data. The class subtypes carry the SDK's
 * codes, messages, parameter strings or state beans unchanged.
 */
package com.talbera.device.biz.player

import com.talbera.device.bean.PowerPermissionStateBean
import com.talbera.device.bean.PowerStateBean

/** What the SDK callbacks tell the player screen, through PlayerManagerViewModel.sdkUiEvents. */
sealed class PlayerSdkEvent {
    class ConnectionProgress(val progress: Int, val message: String) : PlayerSdkEvent()
    object FirstFrameConnected : PlayerSdkEvent()
    class ConnectionError(val errorCode: Int, val errorMessage: String) : PlayerSdkEvent()
    object TokenExpiredReconnect : PlayerSdkEvent()
    class ShowError(val functionCode: Int, val errorCode: Int, val errorMessage: String) : PlayerSdkEvent()
    object ClarityToggleSuccess : PlayerSdkEvent()
    class StartAudioTrans(val params: String) : PlayerSdkEvent()
    class StartVideoTrans(val params: String) : PlayerSdkEvent()
    class StartSensorTrans(val params: String) : PlayerSdkEvent()
    class PermissionType(val type: String) : PlayerSdkEvent()
    /**
     * The router acts only on bean.status 1 and 3. Any other status is ignored.
     */
    class PowerPermissionChanged(val bean: PowerPermissionStateBean) : PlayerSdkEvent()
    /**
     * The router acts only when bean.controlStatus is not 1.
     */
    class PowerStateReceived(val bean: PowerStateBean) : PlayerSdkEvent()
    class ClipboardRemote(val clipData: String, val opMode: String) : PlayerSdkEvent()
}
