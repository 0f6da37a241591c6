package com.talbera.basic

import com.talbera.app.BuildConfig

/**
 * Build values for the whole app. The hosts follow [AppHostUtil]'s current mode.
 */
object AppBuildConfig {
    const val APPLICATION_ID = BuildConfig.APPLICATION_ID
    const val VERSION_CODE = BuildConfig.VERSION_CODE
    const val CHANNEL_CODE = BuildConfig.FLAVOR

    /** The interface paths are already absolute ("/saas-api/..."). */
    const val BASE_PATH_PREFIX = ""

    // Not in the repo: the real tenant, brand and WeChat ids are unknown, so they are left empty.
    const val TENANT_ID = ""
    const val BRAND_ID = ""
    const val WECHAT_APP_ID = ""

    // Placeholder: the real signing salt is not in the repo, so x-signature won't match a real
    // server (the stand-in server doesn't check it).
    const val HTTP_SALT = "PLACEHOLDER_HTTP_SALT"

    val COMMON_HOST get() = AppHostUtil.resolveHost(BuildConfig.COMMON_HOST)
    val CORE_HOST get() = AppHostUtil.resolveHost(BuildConfig.CORE_HOST)
    val REPORT_HOST get() = AppHostUtil.resolveHost(BuildConfig.REPORT_HOST)
    val PAY_HOST get() = AppHostUtil.resolveHost(BuildConfig.PAY_HOST)
    val COMMAND_HOST get() = AppHostUtil.resolveHost(BuildConfig.COMMAND_HOST)
    val WEB_HOST get() = AppHostUtil.resolveHost(BuildConfig.WEB_HOST)

    /** The device id ("cuid"); empty until the app sets it. */
    var CU_ID: String? = ""

    /** The last Accept-Language value sent. */
    var LANGUAGE_CODE = ""
}
