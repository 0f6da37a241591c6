/*
 * Runs a fresh install's first launch under Robolectric: the splash screen shows the privacy
 * agreement dialog, and each test checks what accepting or refusing stores and starts.
 * freshInstall empties MMKV before initializing the app, so no consent survives from an earlier
 * test. The accepting path continues into MainActivity and opens its side menu through the bus.
 */
package com.talbera.app

import android.content.Intent
import android.os.Looper
import com.talbera.app.activity.MainActivity
import com.talbera.app.activity.SplashActivity
import com.talbera.app.dialog.PrivateAgreementDialog
import com.talbera.app.helper.AppInitor
import com.talbera.bizlibrary.utils.LiveDataBus
import com.talbera.libutil.commonutil.MMKVUtil
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.drawerlayout.widget.DrawerLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Splash → privacy agreement → main screen, as a new user meets it.
 */
@RunWith(RobolectricTestRunner::class)
class StartPathTest {
    @Before
    fun freshInstall() {
        MMKVUtil.getAllKeys()?.forEach { MMKVUtil.removeKey(it) }
        AppInitor.initAppSynchronously(RuntimeEnvironment.getApplication())
    }

    private fun launchSplash(): SplashActivity {
        val app = RuntimeEnvironment.getApplication()
        // Uses the launcher intent so SplashActivity starts the way it would from the home screen.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
    }

    private fun agreementDialog(splash: SplashActivity) =
        splash.supportFragmentManager.findFragmentByTag("PrivateAgreementDialog") as PrivateAgreementDialog

    @Test
    fun agreeStoresConsentAndOpensMain() {
        val splash = launchSplash()
        val dialog = agreementDialog(splash)
        assertTrue(dialog.isVisible)
        dialog.binding.confirmBtn.performClick()
        // Two seconds of looper time let any delayed start after the click run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(MMKVUtil.decodeBoolean("agree_private_agreement", false))
        // logged out: main, with login stacked over it
        val started = generateSequence { shadowOf(splash).nextStartedActivity }.toList().reversed()
        assertEquals(listOf(MainActivity::class.java.name, "com.talbera.user.activity.LoginActivity"), started.map { it.component!!.className })
        val next: Intent = started[0]
        assertTrue(splash.isFinishing)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // the side menu opens on its bus key
        LiveDataBus.get().with("menu_side_open").postValue(true)
        val canvas = Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888))
        repeat(20) { // the drawer slides as it is drawn
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            main.window.decorView.draw(canvas)
        }
        // The drawer is looked up only after the drawing steps, when its slide has had time to
        // finish.
        val drawer = main.findViewById<DrawerLayout>(R.id.dl_layout)
        assertTrue(drawer.isDrawerOpen(main.findViewById<View>(R.id.layout_menu_side)))
    }

    @Test
    fun disagreeExits() {
        val splash = launchSplash()
        agreementDialog(splash).binding.cancelBtn.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The read defaults to true, so a false result proves that refusing wrote false rather
        // than leaving the key unset.
        assertFalse(MMKVUtil.decodeBoolean("agree_private_agreement", true))
        assertTrue(splash.isFinishing)
        // Nothing was started, so the app leaves without opening main or login.
        assertEquals(null, shadowOf(splash).nextStartedActivity)
    }
}
