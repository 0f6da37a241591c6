/*
 * Binds an email address or mobile number to the account by passing it with its captcha code to
 * UserApiManager.api.
 */
package com.talbera.user.datasource

import com.talbera.user.api.UserApiManager

class SetAccountDataSource {

    suspend fun setEmailAccount(
        email: String,
        captchaCode: String
    ) = UserApiManager.api.setMail(email, captchaCode)

    suspend fun setMobileAccount(
        mobile: String,
        captchaCode: String
    ) = UserApiManager.api.setMobile(mobile, captchaCode)
}
