/*
 * Cancels the account through the mobile-code check on the WRITE_OFF URL, passing username in both
 * account slots.
 */
package com.talbera.user.datasource

import com.talbera.basic.data.http.API_URLs
import com.talbera.user.api.UserApiManager

class WriteOffDataSource {

    suspend fun cancelAccount(username: String, code: String) =
        UserApiManager.api.verifyMobileCode(API_URLs.WRITE_OFF, username, username, code)

}
