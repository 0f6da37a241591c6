/*
 * Forwards local database work to the user and upload DAOs, fetching ClientDatabase on every call
 * so that a cleared instance is rebuilt on next use. User rows keep each account's credentials and
 * tokens. Upload rows keep the scanned local files, the phones uploads go to and the upload tasks.
 * A task changes either by a state-only write or by a read, change and full write in one
 * transaction. Calls run on the caller's thread, the main one included.
 */
package com.talbera.basic.data

import android.content.Context
import com.talbera.basic.data.db.room.database.ClientDatabase
import com.talbera.basic.data.db.room.entity.UploadFileEntity
import com.talbera.basic.data.db.room.entity.UploadInstanceEntity
import com.talbera.basic.data.db.room.entity.UploadingEntity
import com.talbera.basic.data.db.room.entity.UserEntity

/**
 * The local database's reads and writes.
 */
object DataManager {
    private fun users(context: Context) = ClientDatabase.getInstance(context).userDao()

    /**
     * Only the token, refresh token and login time change; an unknown userId changes nothing.
     */
    fun updateRefreshUserData(context: Context, userId: Long, token: String, refreshToken: String, loginTime: Long) {
        users(context).updateToken(userId, token, refreshToken, loginTime)
    }

    /**
     * Most recent login first; empty when no user is stored.
     */
    fun queryUserInfoFromDatabase(context: Context): List<UserEntity> = users(context).queryAll()

    /**
     * A row that clashes on the table's key is replaced, not duplicated.
     */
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

    private fun uploads(context: Context) = ClientDatabase.getInstance(context).uploadDao()

    /**
     * Files are keyed by path, so scanning the same path again overwrites its row.
     */
    fun insertLocalFile(context: Context, file: UploadFileEntity) = uploads(context).insertFile(file)

    fun clearLocalFileTable(context: Context) = uploads(context).clearFiles()

    /** The scanned files of an UploadManageConstant type, updated as the scan adds them. */
    fun getLocalFiles(context: Context, fileType: Int) = uploads(context).files(fileType)

    fun getUploadInstanceList(context: Context, userId: Long): List<UploadInstanceEntity> = uploads(context).instances(userId)

    fun insertUploadInstanceList(context: Context, list: List<UploadInstanceEntity>) = uploads(context).insertInstances(list)

    fun deleteUploadInstance(context: Context, instance: UploadInstanceEntity) = uploads(context).deleteInstance(instance)

    fun getUploadingList(context: Context, userId: Long): List<UploadingEntity> = uploads(context).tasks(userId)

    /** The user's upload tasks, updated as the upload worker moves them on. */
    fun getLiveUploadingList(context: Context, userId: Long) = uploads(context).liveTasks(userId)

    /**
     * Null when the task has been deleted.
     */
    fun getUploadingTask(context: Context, uploadId: Long): UploadingEntity? = uploads(context).task(uploadId)

    /**
     * New tasks should carry uploadId 0 so Room assigns fresh ids; an id already stored makes the
     * insert fail.
     */
    fun insertUploadingList(context: Context, list: List<UploadingEntity>) = uploads(context).insertTasks(list)

    /** Sets the task's state (the rest of the row is the upload worker's). */
    fun updateUploadingTask(context: Context, task: UploadingEntity) = uploads(context).updateState(task.uploadId, task.upLoadState)

    /** Changes the task as stored now, in one transaction; null when it is gone. */
    fun changeUploadingTask(context: Context, uploadId: Long, change: (UploadingEntity) -> Unit): UploadingEntity? =
        ClientDatabase.getInstance(context).runInTransaction<UploadingEntity?> {
            // Reading inside the transaction applies change to the stored row rather than a stale
            // copy, and updateTask then writes back every column.
            uploads(context).task(uploadId)?.also { change(it); uploads(context).updateTask(it) }
        }

    fun deleteUploadingTask(context: Context, uploadId: Long) = uploads(context).deleteTask(uploadId)
}
