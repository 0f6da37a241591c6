package com.talbera.basic

import com.talbera.basic.data.network.HttpManager
import com.talbera.libutil.commonutil.MMKVUtil

/**
 * Which hosts the app talks to. Modes: 0 test, 1 dev, 2 grey, 3 prod, 4 DIY. In DIY mode every
 * host is the one the user typed; the other modes use the build's hosts (this build has only the
 * release ones, so modes 0-3 are alike).
 */
object AppHostUtil {
    private const val KEY_MODE = "debugHostUrlMode"
    private const val KEY_DIY_HOST = "debugDiyHost"
    private const val MODE_PROD = 3
    private const val MODE_DIY = 4

    private var mode = MODE_PROD
    private var diyHost = ""

    /** Applies the stored mode and DIY host; call at start-up, before the first request. */
    fun init() {
        mode = MMKVUtil.decodeInt(KEY_MODE, MODE_PROD)
        diyHost = MMKVUtil.decodeString(KEY_DIY_HOST, "")
    }

    /** The host to use for the build's [buildHost] in the current mode. */
    fun resolveHost(buildHost: String): String =
        if (mode == MODE_DIY && diyHost.isNotEmpty()) diyHost else buildHost

    /** Stores and applies [mode] ([host] is kept only in DIY mode), then rebuilds Retrofit. */
    fun setManualHost(mode: Int, host: String) {
        this.mode = mode
        MMKVUtil.encode(KEY_MODE, mode)
        if (mode == MODE_DIY) {
            diyHost = host
            MMKVUtil.encode(KEY_DIY_HOST, host)
        }
        HttpManager.setBaseUrl(AppBuildConfig.COMMON_HOST)
    }
}
