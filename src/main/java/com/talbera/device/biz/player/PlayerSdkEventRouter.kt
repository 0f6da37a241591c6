package com.talbera.device.biz.player

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import com.talbera.device.listener.PlayerPlayActivityHost

/** Turns each [PlayerSdkEvent] into what the player screen shows or does. */
class PlayerSdkEventRouter(private val host: PlayerPlayActivityHost) {

    fun dispatch(event: PlayerSdkEvent) {
        when (event) {
            is PlayerSdkEvent.ConnectionProgress -> host.updateProgress(event.progress, event.message)
            is PlayerSdkEvent.FirstFrameConnected -> {
                host.playSDKManager.setPlayState(1)
                host.sessionUi.setPlayStarted(true)
                host.closeProgress()
                host.endLoad()
                host.updateUIState()
            }
            // An expired or abnormal phone can't be reconnected (804002: the dialog only closes
            // the player); any other failure offers a reconnect (804001).
            is PlayerSdkEvent.ConnectionError -> host.showErrorDialog(
                event.errorCode, if (event.errorCode == 10105 || event.errorCode == 10106) 804002 else 804001, event.errorMessage
            )
            // A fresh play auth brings a new token.
            is PlayerSdkEvent.TokenExpiredReconnect -> host.executeConnect(host.currentInsBean, host.instanceBeanList)
            is PlayerSdkEvent.ShowError -> host.showErrorDialog(event.functionCode, event.errorCode, event.errorMessage)
            is PlayerSdkEvent.ClarityToggleSuccess -> host.clarityToggleSuccesses()
            is PlayerSdkEvent.StartAudioTrans -> host.startAudioTrans(event.params)
            is PlayerSdkEvent.StartVideoTrans -> host.startVideoTrans(event.params)
            is PlayerSdkEvent.StartSensorTrans -> host.startSensorTrans(event.params)
            is PlayerSdkEvent.PermissionType -> host.playSDKCallbackManager.promptPermission(event.type)
            is PlayerSdkEvent.PowerPermissionChanged -> when (event.bean.status) {
                1 -> host.powerTip()
                3 -> {
                    host.setControllable(false)
                    host.losePowerTip()
                }
            }
            is PlayerSdkEvent.PowerStateReceived -> if (event.bean.powerStatus == 1) {
                host.setControllable(false)
                host.powerTip()
            }
            is PlayerSdkEvent.ClipboardRemote -> {
                val clipboard = host.asFragmentActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText("cloud phone", event.clipData))
            }
        }
    }
}
