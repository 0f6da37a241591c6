/*
 * Thin suspend wrappers that pass password setting, member password setting and password change
 * requests straight to UserApiManager.api and return its results.
 */
package com.talbera.user.datasource

import com.talbera.user.api.UserApiManager

class PasswordDataSource {

    suspend fun setPassword(
        account: String,
        password: String,
        authContent: String,
        accountType: String
    ) = UserApiManager.api.setPassword(account, password, authContent, accountType)

    suspend fun setMemberPassword(password: String) =
        UserApiManager.api.setMemberPassword(password)

    suspend fun updatePassword(oldPwd: String, newPwd: String) =
        UserApiManager.api.updatePassword(oldPwd, newPwd)

}
