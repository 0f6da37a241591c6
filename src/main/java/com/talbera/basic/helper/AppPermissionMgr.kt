package com.talbera.basic.helper

import androidx.fragment.app.FragmentActivity
import com.talbera.basic.R
import com.talbera.bizlibrary.utils.permission.PermissionDialogFactory
import com.talbera.bizlibrary.utils.permission.PermissionMgr
import com.talbera.libutil.commonutil.Clog

/**
 * Permissions the main screen asks for once the user is in: with push on, the notification
 * permission, asked once per run of the app; a refusal offers the app's settings page.
 */
object AppPermissionMgr {
    private const val NOTIFICATION_SETTINGS_REQUEST = 8705
    private var notificationAsked = false

    fun doCheckPermissionTask(activity: FragmentActivity) {
        if (notificationAsked || !activity.resources.getBoolean(R.bool.var_switch_push)) return
        notificationAsked = true
        PermissionMgr.getInstance(object : PermissionMgr.PermissionCallback {
            override fun permissionGranted(permission: String) {}

            override fun permissionRefuse(permission: String) {
                Clog.d("AppPermissionMgr", "refused $permission")
            }
        }).setRefuseTipDialog(PermissionDialogFactory.getRefuseTipDialog(
            activity.getString(R.string.basic_notification_permission_title), activity.application, NOTIFICATION_SETTINGS_REQUEST
        )).checkAndGetNotificationsPermission(activity)
    }
}
