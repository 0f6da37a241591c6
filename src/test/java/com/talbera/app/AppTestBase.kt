package com.talbera.app

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.talbera.app.activity.MainActivity
import com.talbera.app.helper.AppInitor
import com.talbera.basic.AppHostUtil
import com.talbera.basic.bean.LoginBean
import com.talbera.basic.global.GlobalData
import com.talbera.device.fragment.DeviceFragment
import com.talbera.basic.utils.UserInfoOperationUtil
import com.talbera.libutil.commonutil.MMKVUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import standin.CloudApiStandIn
import java.time.Duration

/**
 * What the screen tests share: a fresh install pointed at the API stand-in, the activities a test
 * opens (ended after it, so static buses keep no observers), and the app's time passing.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    val server = CloudApiStandIn()
    val app: Application = RuntimeEnvironment.getApplication()
    private val controllers = ArrayList<ActivityController<out Activity>>()

    @Before
    fun startServer() {
        MMKVUtil.getAllKeys()?.forEach { MMKVUtil.removeKey(it) }
        GlobalData.userInfo = null // a fresh install has loaded no profile
        AppInitor.initAppSynchronously(app)
        AppHostUtil.setManualHost(4, server.start())
    }

    @After
    fun stopServer() {
        controllers.reversed().forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        server.shutdown()
    }

    /** A session for [userId] as a login stores it. */
    fun logIn(userId: Long = 10001L) = server.login(userId).also {
        UserInfoOperationUtil.saveUserInfo(LoginBean(userId.toString(), it.token, it.refreshToken))
    }

    /** Lets [steps] times 50 ms of the app's time pass, with real time for the stand-in to answer. */
    fun idle(steps: Int = 20) = repeat(steps) {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    /** Lets the app run at least 10 steps, then until [done], for at most 100 steps. */
    fun idleUntil(done: () -> Boolean = { false }): Boolean {
        for (i in 0 until 100) {
            idle(1)
            if (i >= 10 && done()) return true
        }
        return done()
    }

    fun <T> eventually(expected: T, actual: () -> T) {
        idleUntil { actual() == expected }
        assertEquals(expected, actual())
    }

    fun <T : Activity> controller(type: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(type, intent).also { controllers.add(it) }.setup()

    fun <T : Activity> open(type: Class<T>, intent: Intent? = null): T = controller(type, intent).get()

    /** The screen [launch] opens from the application, after its first answers. */
    fun open(launch: (Context) -> Unit) = launch(app).let { follow() }

    /** The activity [from] (or the application, for a launcher) started last, opened as the system would, after its first answers. */
    @Suppress("UNCHECKED_CAST")
    fun follow(from: Context = app): FragmentActivity {
        val intent = (if (from is Activity) shadowOf(from) else shadowOf(app)).nextStartedActivity
        return open(Class.forName(intent.component!!.className) as Class<FragmentActivity>, intent).also { idle() }
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /** Ends the last screen opened, which has finished, and resumes the one under it, as the system does. */
    fun back() {
        controllers.removeAt(controllers.lastIndex).pause().stop().destroy()
        controllers.last().resume()
        idle()
    }

    /**
     * The main screen with nothing over it (no home advert, reminders or messages) and the device tab
     * unfiltered, in the display mode [displayMode] (an item of the tab's display-mode popup) when given.
     */
    fun quietMain(displayMode: Int? = null): ActivityController<MainActivity> {
        GlobalData.filtrateState = 0
        GlobalData.filterGroupId = 0L
        GlobalData.filterKeyword = ""
        server.adverts.remove("homePage")
        server.expiringProxyIps.clear()
        server.messages.clear()
        return controller(MainActivity::class.java).also { main ->
            idle(40)
            if (displayMode == null) return@also
            main.get().supportFragmentManager.fragments.filterIsInstance<DeviceFragment>().single().mBinding.rlDisplayMode.performClick()
            idle(2)
            popupView(displayMode).performClick()
            idle()
        }
    }

    /** Every window on screen: the activities', the dialogs' and the popups'. */
    @Suppress("UNCHECKED_CAST")
    fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        return global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>
    }

    /** The view [id] in the top window that has one (a popup over the screen). */
    fun popupView(id: Int): View = windows().last { it.findViewById<View>(id) != null }.findViewById(id)
}
