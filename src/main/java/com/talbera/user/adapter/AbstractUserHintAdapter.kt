/*
 * Shows the device's saved password-login accounts under the account field and lets a row's delete
 * button remove one. fetchDb and forget both go through reload, which calls the owner's
 * loadUserInfo, re-reads the database and refills users, passwords and the adapter's items in one
 * order, so passwords[0] belongs to the first user. After a delete, the first remaining account
 * goes to the Callback; with none left, both fields are cleared.
 */
package com.talbera.user.adapter

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import com.talbera.basic.data.DataManager
import com.talbera.basic.data.db.room.entity.UserEntity
import com.talbera.user.R

/**
 * The drop-down of the accounts saved on this device under the account field; a row's delete
 * button forgets that account and offers the next one.
 */
abstract class AbstractUserHintAdapter(
    private val activity: Activity,
    layoutId: Int,
    usernames: List<String?>,
    private var passwords: List<String?>,
    private val actUsername: AutoCompleteTextView,
    private val etPassword: EditText,
    private val callback: Callback,
    private var users: List<UserEntity>?
) : ArrayAdapter<String?>(activity, layoutId, R.id.tv_username, usernames.toMutableList()) {
    /**
     * Runs only when the last saved account has been deleted; it does nothing until set.
     */
    private var hideDisplayRecordListener: () -> Unit = {}

    /** Reads the saved accounts again into the owner. */
    abstract fun loadUserInfo()

    fun setHideDisplayRecordListener(listener: () -> Unit) {
        hideDisplayRecordListener = listener
    }

    /** Reloads the saved accounts and opens the drop-down. */
    fun fetchDb() {
        reload()
        actUsername.showDropDown()
    }

    private fun reload() {
        loadUserInfo()
        users = DataManager.queryUserInfoFromDatabase(activity).filter { it.loginType == "ACCOUNT_PASSWORD" }
        passwords = users.orEmpty().map { it.password }
        clear()
        addAll(users.orEmpty().map { it.username })
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val row = super.getView(position, convertView, parent)
        // The listener is set on every bind, because a recycled row would otherwise still delete
        // the account it showed before.
        row.findViewById<View>(R.id.iv_delete).setOnClickListener { forget(getItem(position)) }
        return row
    }

    private fun forget(username: String?) {
        // Matches by username, so with two saved entries of the same name only the first is
        // deleted.
        users?.firstOrNull { it.username == username }?.let { DataManager.deleteUserInfoFromDatabase(activity, it.userId) }
        reload()
        val first = users.orEmpty().firstOrNull()
        if (first != null) {
            callback.resetUserName(first.username, passwords[0].orEmpty())
        } else {
            actUsername.dismissDropDown()
            actUsername.setText("")
            etPassword.setText("")
            hideDisplayRecordListener()
        }
    }

    interface Callback {
        fun resetUserName(newUsername: String, newPassWord: String)
    }
}
