package com.talbera.basic.helper

import androidx.fragment.app.FragmentActivity
import com.talbera.basic.R
import com.talbera.bizlibrary.utils.permission.PermissionMgr
import com.talbera.libutil.commonutil.Clog

/**
 * Permissions the main screen asks for once the user is in: with push on, the notification
 * permission, asked once per run of the app.
 */
object AppPermissionMgr {
    private var notificationAsked = false

    fun doCheckPermissionTask(activity: FragmentActivity) {
        if (notificationAsked || !activity.resources.getBoolean(R.bool.var_switch_push)) return
        notificationAsked = true
        PermissionMgr.getInstance(object : PermissionMgr.PermissionCallback {
            override fun permissionGranted(permission: String) {}

            override fun permissionRefuse(permission: String) {
                Clog.d("AppPermissionMgr", "refused $permission")
            }
        }).checkAndGetNotificationsPermission(activity)
    }
}
