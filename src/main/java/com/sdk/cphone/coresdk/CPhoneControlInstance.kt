/*
 * Declares the calls a host makes on a session. SdkView.Builder.build calls setPlayParams and
 * login2Cloud when they were given, then always bindSurface, before handing the instance back, so
 * startPlay comes after those.
 */
package com.sdk.cphone.coresdk

import android.content.Context
import android.view.SurfaceView
import androidx.lifecycle.LifecycleOwner
import com.sdk.cphone.coresdk.enums.ResolutionLevel
import com.sdk.cphone.coresdk.enums.ScanCode

/**
 * One cloud phone's control session: play params and login, then startPlay / stopPlay, input,
 * and the cloud's microphone, camera and sensor requests.
 */
interface CPhoneControlInstance {
    fun setPlayParams(params: PlayParams)

    fun login2Cloud(params: LoginAuthParams)

    fun bindSurface(surfaceView: SurfaceView)

    fun startPlay()

    fun stopPlay()

    /**
     * Has the same shape as DataSourceWebrtc.handleCallback, which forwards every code here
     * unchanged, for example 500004 with the phase timing as JSON.
     */
    fun handleCallback(code: Int, obj: String)

    /**
     * Receives the bytes that DataSourceWebrtc.postBinaryFromNative passes on.
     */
    fun onBinaryCallBack(data: ByteArray)

    fun inputText(text: String)

    fun pasteToCloud(text: String, paster: Boolean)

    fun sendKeyEvent(scanCode: ScanCode)

    fun shake(context: Context)

    fun setResolutionLevel(level: ResolutionLevel)

    fun sendPermissionStatus(status: Int)

    fun setAudioEnabled(enable: Boolean)

    fun syncConfig(configValue: Int)

    fun sendPictureToCamera(type: Int, width: Int, height: Int, duration: Int, data: ByteArray)

    fun setCameraUseDataChannel(useDataChannel: Boolean)

    fun startAudioTrans(reason: Int?, params: String)

    fun startVideoTrans(reason: Int?, lifecycleOwner: LifecycleOwner, context: Context, params: String)

    fun startSensorTrans(reason: Int?, context: Context, params: String)

    fun addUserEventCallback(event: UserEventCallBack)

    fun removeUserEventCallback(event: UserEventCallBack)
}
