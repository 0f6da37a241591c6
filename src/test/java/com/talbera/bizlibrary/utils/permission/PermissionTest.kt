/*
 * Opens MainActivity directly and drives the notification permission flow. The activity must
 * request only POST_NOTIFICATIONS, and a denial must lead to the dialog tagged refuseTipDialog,
 * whose confirm button opens this app's details page in system settings. Before the activity is
 * built, reflection clears the notificationAsked flag on the AppPermissionMgr object. Robolectric
 * records the permission request instead of showing a prompt, so the test passes the denial back
 * by calling onRequestPermissionsResult itself.
 */
package com.talbera.bizlibrary.utils.permission

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import com.talbera.app.activity.MainActivity
import com.talbera.app.helper.AppInitor
import com.talbera.basic.AppHostUtil
import com.talbera.basic.helper.AppPermissionMgr
import com.talbera.bizlibrary.dialog.CommonDialog
import com.talbera.libutil.commonutil.MMKVUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.CloudApiStandIn
import java.time.Duration

/** The main screen asks for notifications; a refusal shows the refuse tip, whose button opens the app's settings. */
@RunWith(RobolectricTestRunner::class)
class PermissionTest {
    private val server = CloudApiStandIn()

    @After
    fun stop() = server.shutdown()

    @Test
    fun refusedNotificationsOfferTheAppSettings() {
        val app = RuntimeEnvironment.getApplication()
        // MMKV is left empty here: no login or agreement keys are written.
        MMKVUtil.getAllKeys()?.forEach { MMKVUtil.removeKey(it) }
        AppInitor.initAppSynchronously(app)
        AppHostUtil.setManualHost(4, server.start())
        // a fresh run of the app: the permission is asked once per run
        AppPermissionMgr::class.java.getDeclaredField("notificationAsked").apply { isAccessible = true }.setBoolean(AppPermissionMgr, false)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // lastRequestedPermission is whatever the activity asked for during setup().
        val request = shadowOf(main.get()).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        // The denial uses the recorded request code so that the activity treats it as the answer
        // to its own request.
        main.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // 500 ms of looper time lets the refuse tip be shown before it is looked up by its tag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        (main.get().supportFragmentManager.findFragmentByTag("refuseTipDialog") as CommonDialog).binding.tvConfirm.performClick()
        // The settings page must have been started for a result, since it is read from
        // nextStartedActivityForResult.
        val settings = shadowOf(main.get()).nextStartedActivityForResult
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "package:${app.packageName}", settings.intent.action to settings.intent.dataString)
        main.pause().stop().destroy()
    }
}
