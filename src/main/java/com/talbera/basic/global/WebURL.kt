/*
 * Builds the addresses of the web host's agreement pages by joining AppBuildConfig.WEB_HOST with a
 * fixed path, each time a getter is read.
 */
package com.talbera.basic.global

import com.talbera.basic.AppBuildConfig

/**
 * Pages of the web host that the app opens.
 */
object WebURL {
    /**
     * All four pages share one shell path and differ only in the route after "#".
     */
    val WEB_PRIVATE_POLICY get() = AppBuildConfig.WEB_HOST + "/appview/h5_shell/#/pages/agreement/privacy"
    val WEB_USER_AGREEMENT get() = AppBuildConfig.WEB_HOST + "/appview/h5_shell/#/pages/agreement/user"
    val WEB_DISCLAIMER get() = AppBuildConfig.WEB_HOST + "/appview/h5_shell/#/pages/agreement/disclaimer"
    val WEB_MEMBER_AGREEMENT get() = AppBuildConfig.WEB_HOST + "/appview/h5_shell/#/pages/agreement/member"
}
