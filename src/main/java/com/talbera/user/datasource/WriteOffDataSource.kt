package com.talbera.user.datasource

import com.talbera.user.api.UserApiManager

class WriteOffDataSource {

    suspend fun cancelAccount(username: String, code: String) =
        UserApiManager.api.verifyMobileCode(username, username, code)

}
