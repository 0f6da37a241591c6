/*
 * Builder is an inner class, so it is created from a view instance, and the session it builds is
 * bound to that same view.
 */
package com.sdk.cphone.view

import android.content.Context
import android.util.AttributeSet
import com.sdk.cphone.coresdk.CPhoneControlCallBack
import com.sdk.cphone.coresdk.CPhoneControlInstance
import com.sdk.cphone.coresdk.CPhoneControlInstanceImpl
import com.sdk.cphone.coresdk.LoginAuthParams
import com.sdk.cphone.coresdk.PlayParams
import com.sdk.cphone.videorender.webrtc.widget.WebRtcViewRender
import java.lang.ref.WeakReference
import org.webrtc.custom.Config

/** The view a cloud phone is streamed into; its Builder makes the control session bound to it. */
class SdkView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebRtcViewRender(context, attrs) {

    inner class Builder {
        private var authParams: LoginAuthParams? = null
        private var playParams: PlayParams? = null
        private var callBack: CPhoneControlCallBack? = null

        fun setAuthParam(params: LoginAuthParams) = apply { authParams = params }

        fun setPlayParams(params: PlayParams) = apply { playParams = params }

        fun setPlayerCallback(callBack: CPhoneControlCallBack) = apply { this.callBack = callBack }

        /**
         * The callback is held only weakly, and a missing callback gives a null reference.
         * hardwareDecoding is written to Config itself, not to this session. Play params and login
         * are skipped when they were not set, but the surface is always bound last.
         */
        fun build(): CPhoneControlInstance = CPhoneControlInstanceImpl(callBack?.let { WeakReference(it) }).apply {
            playParams?.let {
                Config.useHardwareDecoder = it.hardwareDecoding
                setPlayParams(it)
            }
            authParams?.let { login2Cloud(it) }
            bindSurface(this@SdkView)
        }
    }
}
