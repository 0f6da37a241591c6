/*
 * Thin suspend wrappers that forward each login, code-request and logout call to
 * UserApiManager.api, read at call time, so a host change takes effect on the next call.
 */
package com.talbera.user.datasource

import com.talbera.user.api.UserApiManager

class LoginDataSource {

    suspend fun login(loginType: String, account: String, authContent: String, imageCode: String) =
        UserApiManager.api.login(loginType, account, authContent, imageCode)

    suspend fun sendCaptcha(accountType: String, account: String, imageCode: String) =
        UserApiManager.api.sendCaptcha(accountType, account, imageCode)

    suspend fun logout() = UserApiManager.api.logout()
}
