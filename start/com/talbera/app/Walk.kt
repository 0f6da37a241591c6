package com.talbera.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.google.android.material.tabs.TabLayout
import com.talbera.app.helper.AppInitor
import com.talbera.basic.AppHostUtil
import com.talbera.device.fragment.DeviceFragment
import com.talbera.libutil.commonutil.MMKVUtil
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import standin.CloudApiStandIn
import java.io.File
import java.time.Duration

/**
 * What every start walk shares: the API stand-in, the activities it starts (ended after the walk),
 * the app's time passing, and pictures saved as target/screens/<prefix>-NN-<name>.png.
 */
abstract class Walk(private val prefix: String, private val step: Long = 500) {
    protected val server = CloudApiStandIn()
    private val screens = File("target/screens").apply { mkdirs() }
    private var shot = 0
    protected val controllers = ArrayList<ActivityController<out Activity>>()

    @After
    fun stop() {
        controllers.reversed().forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        server.shutdown()
    }

    @Suppress("UNCHECKED_CAST")
    protected fun start(intent: Intent): FragmentActivity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<out Activity>, intent)
            .also { controllers.add(it) }.setup().get() as FragmentActivity

    /** Lets [ms] of the app's time pass, in steps, with real time for the stand-in to answer. */
    protected fun idle(ms: Long = step) = repeat((ms / 50).toInt().coerceAtLeast(1)) {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    protected fun save(name: String, view: View) {
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        repeat(6) { // animations move as the view is drawn
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            view.layout(0, 0, 1080, 1920)
            view.draw(Canvas(bitmap))
            idle(100)
        }
        val file = File(screens, "$prefix-%02d-%s.png".format(++shot, name))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: $name -> $file (toast: ${ShadowToast.getTextOfLatestToast()})")
    }

    protected fun screen(activity: Activity, name: String) = save(name, activity.window.decorView)

    /** A user of the stand-in signed in on an earlier run: agreement accepted, tokens stored. */
    protected fun signIn(userId: Long = 10001) = server.login(userId).also { session ->
        MMKVUtil.getAllKeys()?.forEach { MMKVUtil.removeKey(it) }
        mapOf("agree_private_agreement" to true, "is_first_install" to false, "Auto_login" to true, "userId" to session.userId,
            "token" to session.token, "refreshToken" to session.refreshToken).forEach { (k, v) -> MMKVUtil.encode(k, v) }
    }

    /**
     * The API host setting, set as its user would, then the launcher's intent. Robolectric made
     * the application before the stored values were set, so its start-up reads them again.
     */
    protected fun launch(): FragmentActivity {
        if (System.getProperty("start.log") != null) ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        AppInitor.initAppSynchronously(app)
        AppHostUtil.setManualHost(4, server.start())
        return start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    }

    /** Taps the main screen's tab [index] (0 cloud phones, 1 discover, 2 me) in its own tab bar; a page may hold a tl_tab_bar too. */
    protected fun tab(main: Activity, index: Int) {
        main.findViewById<View>(R.id.tab_layout).findViewById<TabLayout>(R.id.tl_tab_bar).getTabAt(index)!!.view.performClick()
        idle(1500)
    }

    /** The side menu, opened as its user opens it: the device tab's batch operation button. */
    protected fun sideMenu(main: FragmentActivity) {
        main.supportFragmentManager.fragments.filterIsInstance<DeviceFragment>().single().mBinding.tvBatchOperation.performClick()
        idle()
    }

    /** The main screen the splash started, after the splash's wait. */
    protected fun main(splash: Activity): FragmentActivity {
        idle(6500)
        return start(generateSequence { shadowOf(splash).nextStartedActivity }.first { it.component?.className == "com.talbera.app.activity.MainActivity" })
    }
}
