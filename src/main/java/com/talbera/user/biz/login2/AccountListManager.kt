/*
 * Manages the saved-account list on the login screen's password form. initViewAndData must be
 * called first: it sets the lateinit activity and binding and loads stored users, keeping only
 * those whose loginType is "ACCOUNT_PASSWORD". It then builds the dropdown adapter, prefills the
 * first user and wires the touch and item listeners. After a login, recordLoginUserData inserts or
 * updates the user row depending on whether its id is in the cached list. The adapter calls back
 * into resetUserName, and its loadUserInfo override replaces the cached list that the id and
 * position lookups read.
 */
package com.talbera.user.biz.login2

import android.view.View
import com.talbera.basic.data.DataManager
import com.talbera.basic.data.db.room.entity.UserEntity
import com.talbera.libutil.commonutil.Clog
import com.talbera.libutil.commonutil.StringHelper
import com.talbera.libutil.uiutil.LifeCycleChecker
import com.talbera.user.R
import com.talbera.user.activity.LoginActivity
import com.talbera.user.adapter.AbstractUserHintAdapter
import com.talbera.user.databinding.UserActivityLoginBinding
import com.talbera.user.databinding.UserLayoutLoginPasswordBinding

class AccountListManager : AbstractUserHintAdapter.Callback {

    private lateinit var activity: LoginActivity
    private lateinit var viewBinding: UserActivityLoginBinding
    /**
     * Cached users, null until initViewAndData runs. Dropdown item positions index into this list,
     * and isNewUser checks ids against it.
     */
    private var userEntities: List<UserEntity>? = null
    private lateinit var mUserHintAdapter: AbstractUserHintAdapter

    fun initViewAndData(activity: LoginActivity, viewBinding: UserActivityLoginBinding) {
        this.activity = activity
        this.viewBinding = viewBinding
        Clog.d(TAG, "get db fetcher ")
        val userList = DataManager.queryUserInfoFromDatabase(activity)
        // Only rows whose loginType equals exactly "ACCOUNT_PASSWORD" are kept, so other login
        // types never reach the dropdown.
        val accountUsers = userList.filter {
            it.loginType == "ACCOUNT_PASSWORD"
        }
        this.userEntities = accountUsers
        Clog.d(TAG, "db fetcher != null:" + accountUsers.size)
        initLoginViews()
    }

    fun recordLoginUserData(user: UserEntity) {
        Clog.d(TAG, "recordLoginUserData:${userEntities?.size}")
        // Both branches store the password after passing it through StringHelper.convertMD5 rather
        // than the raw value.
        if (isNewUser(user.userId)) {
            DataManager.insertNewUserIntoDataBase(
                activity, UserEntity(
                    user.userId,
                    user.username,
                    StringHelper.convertMD5(user.password),
                    user.token,
                    user.refreshToken,
                    user.loginType,
                    user.loginTime
                )
            )
        } else {
            DataManager.updateLoginUserData(
                activity,
                user.userId,
                user.username,
                StringHelper.convertMD5(user.password),
                user.token,
                user.refreshToken,
                user.loginType,
                user.loginTime
            )
        }
    }

    override fun resetUserName(newUsername: String, newPassWord: String) {
        // Returns without touching any views when LifeCycleChecker reports that the activity is no
        // longer alive.
        if (!LifeCycleChecker.isActivitySurvival(activity)) {
            return
        }
        updateUserListData()
        val passwordBinding = viewBinding.layoutLoginPassword
        passwordBinding.actUsername.setText(newUsername)
        passwordBinding.etPassword.setText(StringHelper.convertMD5(newPassWord))
        Clog.d(TAG, "user name set to $newUsername")
        Clog.d(TAG, "user password set")
        // Reopens the dropdown after both fields are refilled.
        passwordBinding.actUsername.showDropDown()
    }

    fun updateUserListData() {
        userEntities?.let {
            // Nothing is refreshed when the cache is null or empty.
            if (it.isNotEmpty()) {
                // 账号弹窗内容更新
                mUserHintAdapter.fetchDb()
            }
        }
    }

    /**
     * Both extractors map in list order, so index i of the names matches index i of the passwords.
     * A null list gives an empty list.
     */
    private fun extractUsernames(userInfo: List<UserEntity>?): List<String?> {
        return userInfo?.map { it.username } ?: emptyList()
    }

    private fun extractPasswords(userInfo: List<UserEntity>?): List<String?> {
        return userInfo?.map { it.password } ?: emptyList()
    }

    private fun initLoginViews() {
        val passwordBinding = this.viewBinding.layoutLoginPassword

        val displayAccountList = passwordBinding.ivDisplayRecord

        // The record icon shows only when at least one cached user exists.
        displayAccountList.visibility = if (userEntities != null && userEntities!!.isNotEmpty()) View.VISIBLE
        else View.GONE

        displayAccountList.isFocusable = true

        mUserHintAdapter = object : AbstractUserHintAdapter(
            activity,
            R.layout.user_item_username_drop_down,
            extractUsernames(userEntities),
            extractPasswords(userEntities),
            passwordBinding.actUsername,
            passwordBinding.etPassword,
            this,
            userEntities
        ) {
            // Replaces the manager's cache with every stored user, using the query without the
            // login-type filter applied in initViewAndData.
            override fun loadUserInfo() {
                this@AccountListManager.userEntities =
                    DataManager.queryUserInfoFromDatabase(this@AccountListManager.activity)
            }

        }

        mUserHintAdapter.setHideDisplayRecordListener {
            hideDisplayRecordIcon(passwordBinding)
        }

        passwordBinding.actUsername.setAdapter(mUserHintAdapter)


        // The first cached user prefills both fields. An empty or null cache leaves them
        // untouched.
        userEntities?.firstOrNull()?.let { user ->
            passwordBinding.actUsername.setText(user.username)
            passwordBinding.etPassword.setText(StringHelper.convertMD5(user.password))
            Clog.d(TAG, "user name set to ${user.username}")
            Clog.d(TAG, "user password set")

            // Places the cursor after the last character of the name.
            passwordBinding.actUsername.setSelection(passwordBinding.actUsername.length())

            val charSequence = passwordBinding.etPassword.text.toString()
            // The delete-password icon appears only if the filled password text is non-empty.
            passwordBinding.ivDeletePwd.visibility = if (charSequence.isNotEmpty()) View.VISIBLE
            else View.GONE
        }
        bindListeners()
    }

    private fun hideDisplayRecordIcon(passwordBinding: UserLayoutLoginPasswordBinding) {
        passwordBinding.ivDisplayRecord.visibility = View.GONE
    }

    private fun isNewUser(userId: Long): Boolean {
        userEntities?.let {
            if (it.isEmpty()) {
                return true
            }
            // For example, with cached ids [5, 9], id 7 gives true (insert) and id 9 gives false
            // (update). A null or empty cache always gives true.
            return !it.map { user -> user.userId }.contains(userId)

        }
        return true
    }


    private fun bindListeners() {
        val passwordBinding = viewBinding.layoutLoginPassword
        passwordBinding.actUsername.setOnItemClickListener { _, _, position, _ ->
            val userInfo = userEntities?.getOrNull(position)
            val password = userInfo?.password
            if (password != null) {
                if (!com.talbera.libutil.uiutil.LifeCycleChecker.isActivitySurvival(activity)) {
                    return@setOnItemClickListener
                }
                passwordBinding.etPassword.setText(StringHelper.convertMD5(password))
            }
        }

        // Cursors start hidden and appear on the first touch of each field.
        passwordBinding.actUsername.isCursorVisible = false
        passwordBinding.actUsername.setOnTouchListener { _, _ ->
            if (com.talbera.libutil.uiutil.LifeCycleChecker.isActivitySurvival(activity)) {
                if (!passwordBinding.actUsername.isCursorVisible) {
                    passwordBinding.actUsername.isCursorVisible = true
                }
            }
            // Returning false lets the view still handle the touch itself, so focus and cursor
            // placement work normally.
            false
        }

        passwordBinding.etPassword.isCursorVisible = false
        passwordBinding.etPassword.setOnTouchListener { _, _ ->
            if (com.talbera.libutil.uiutil.LifeCycleChecker.isActivitySurvival(activity)) {
                if (!passwordBinding.etPassword.isCursorVisible) {
                    passwordBinding.etPassword.isCursorVisible = true
                }
            }
            false
        }

    }

    companion object {
        private const val TAG = "AccountList"
    }

}
