package com.talbera.app.helper

import android.app.Application
import com.sdk.cphone.play.webrtc.client.WebRtcClient
import com.talbera.app.provider.AppServiceProvider
import com.talbera.basic.AppBuildConfig
import com.talbera.basic.AppHostUtil
import com.talbera.basic.PrivInfo
import com.talbera.basic.SingletonHolder
import com.talbera.basic.helper.PushHelper
import com.talbera.libutil.commonutil.Clog
import com.talbera.libutil.commonutil.MMKVUtil
import com.therouter.TheRouter

/**
 * The app's start-up work: what every process needs, what the main process needs, and the SDKs
 * the splash screen starts once the user has agreed to the privacy policy.
 */
object AppInitor {
    private const val TAG = "AppInitor"

    @JvmStatic
    fun initAppSynchronously(application: Application) {
        SingletonHolder.APPLICATION = application
        SingletonHolder.AGREE_PRIVACY = MMKVUtil.decodeBoolean("agree_private_agreement", false)
        AppHostUtil.init()
    }

    @JvmStatic
    fun onAppStartup(application: Application) {
        initAppSynchronously(application)
        TheRouter.init(application)
        TheRouter.routerInject.addInterceptor(AppServiceProvider)
    }

    @JvmStatic
    fun initUniqueCuId(application: Application) {
        AppBuildConfig.CU_ID = PrivInfo.getUniqueCUID(application)
    }

    /**
     * The streaming SDK (com.sdk.cphone) initialises WebRTC once per process; each player session
     * then makes its own control instance.
     */
    @JvmStatic
    fun initCPhoneSdk(application: Application) {
        Clog.d(TAG, "initCPhoneSdk ${application.packageName}")
        WebRtcClient.init(application)
    }

    @JvmStatic
    fun initPush(application: Application) {
        PushHelper.pushInit(application)
    }

    /**
     * WeChat login and pay register the app with WeChat when they start; nothing is needed here.
     */
    @JvmStatic
    fun initWxApi() {
        Clog.d(TAG, "initWxApi")
    }

    /**
     * Crash reporting is an outside service that this build does not include.
     */
    @JvmStatic
    fun initBugly(application: Application) {
        Clog.d(TAG, "initBugly: crash reporting is not part of this build")
    }
}
