package com.talbera.app

import android.app.Activity
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.talbera.app.dialog.PrivateAgreementDialog
import com.talbera.libutil.commonutil.MMKVUtil
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import standin.CloudApiStandIn

/**
 * Starts the app as Android would, from its manifest's launcher, against the API stand-in on this
 * machine, walks the screens a user meets and saves a picture of each to target/screens/.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : Walk("app") {
    private fun dialog(activity: FragmentActivity, name: String) {
        activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().lastOrNull()?.dialog?.window?.let {
            save(name, it.decorView)
        }
    }

    /** Follows the activity the current one started last, as the system would. */
    private fun next(from: Activity, name: String): FragmentActivity? {
        val started = generateSequence { shadowOf(from).nextStartedActivity }.toList().reversed()
        println("started: ${started.map { it.component?.className }}")
        val intent = started.firstOrNull { it.component?.className == "com.talbera.app.activity.MainActivity" } ?: return null
        return start(intent).also { idle(1000); screen(it, name) }
    }

    @Test
    fun newUser() {
        MMKVUtil.getAllKeys()?.forEach { MMKVUtil.removeKey(it) }
        val splash = launch()
        idle()
        screen(splash, "splash")
        dialog(splash, "privacy-agreement")
        (splash.supportFragmentManager.findFragmentByTag("PrivateAgreementDialog") as PrivateAgreementDialog).binding.confirmBtn.performClick()
        idle(2000)
        println("consent stored: ${MMKVUtil.decodeBoolean("agree_private_agreement", false)}")
        next(splash, "main") // logged out: the device tab hides its batch button, which opens the side menu
    }

    @Test
    fun loggedInUser() {
        val session = signIn()
        server.latestVersion = CloudApiStandIn.ClientVersion(1042000, "Faster streaming and fixes")
        val splash = launch()
        idle(1500)
        screen(splash, "splash-boot-advert")
        idle(5000)
        println("session refreshed: ${MMKVUtil.decodeString("token", "") != session.token}")
        val main = next(splash, "main-logged-in") ?: return
        dialog(main, "update-dialog")
        main.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().lastOrNull()?.view
            ?.findViewById<View>(R.id.tv_close)?.performClick()
        idle(2000)
        dialog(main, "home-advert")
        main.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().lastOrNull()?.view
            ?.findViewById<View>(R.id.iv_close)?.performClick()
        idle(2000)
        dialog(main, "reminder")
        println("events tracked by the stand-in: ${server.events.map { it.name }}")
    }
}
