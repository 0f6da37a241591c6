package com.talbera.basic.data

import android.content.Context
import com.talbera.basic.data.db.room.database.ClientDatabase
import com.talbera.basic.data.db.room.entity.UserEntity

/**
 * The local database's reads and writes.
 */
object DataManager {
    private fun users(context: Context) = ClientDatabase.getInstance(context).userDao()

    fun updateRefreshUserData(context: Context, userId: Long, token: String, refreshToken: String, loginTime: Long) {
        users(context).updateToken(userId, token, refreshToken, loginTime)
    }

    fun queryUserInfoFromDatabase(context: Context): List<UserEntity> = users(context).queryAll()

    fun insertNewUserIntoDataBase(context: Context, user: UserEntity) {
        users(context).insert(user)
    }

    fun updateLoginUserData(
        context: Context, userId: Long, username: String, password: String, token: String,
        refreshToken: String, loginType: String, loginTime: Long
    ) {
        users(context).updateLogin(userId, username, password, token, refreshToken, loginType, loginTime)
    }

    fun updateUserIconUrl(context: Context, userId: Long, iconUrl: String) {
        users(context).updateIconUrl(userId, iconUrl)
    }

    fun deleteUserInfoFromDatabase(context: Context, userId: Long) {
        users(context).delete(userId)
    }
}
