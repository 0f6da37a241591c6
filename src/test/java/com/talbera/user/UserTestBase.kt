package com.talbera.user

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.talbera.app.helper.AppInitor
import com.talbera.basic.AppHostUtil
import com.talbera.basic.bean.LoginBean
import com.talbera.basic.data.db.room.database.ClientDatabase
import com.talbera.basic.utils.UserInfoOperationUtil
import com.talbera.libutil.commonutil.MMKVUtil
import org.junit.After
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

/** The user screens against the API stand-in, with no one logged in at first. */
@RunWith(RobolectricTestRunner::class)
abstract class UserTestBase {
    val server = CloudApiStandIn()
    private val controllers = ArrayList<ActivityController<out Activity>>()

    @Before
    fun startServer() {
        MMKVUtil.getAllKeys()?.forEach { MMKVUtil.removeKey(it) }
        AppInitor.initAppSynchronously(RuntimeEnvironment.getApplication())
        AppHostUtil.setManualHost(4, server.start())
        UserInfoOperationUtil.clearUserInfo()
        ClientDatabase.clearInstance()
    }

    @After
    fun stopServer() {
        controllers.reversed().forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        server.shutdown()
    }

    fun <T : Activity> open(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).also { controllers.add(it) }.setup().get()

    /** The activity [from] started last, opened as the system would. */
    @Suppress("UNCHECKED_CAST")
    fun next(from: Activity): Activity {
        val intent = shadowOf(from).nextStartedActivity
        return open(Class.forName(intent.component!!.className) as Class<Activity>, intent)
    }

    /** Lets the app run until [done], with real time for the stand-in to answer. */
    fun idleUntil(done: () -> Boolean = { false }) {
        for (i in 0 until 100) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (i >= 10 && done()) return
        }
    }

    /** A session for [userId] as a login stores it. */
    fun logIn(userId: Long = 10001L) {
        val session = server.login(userId)
        UserInfoOperationUtil.saveUserInfo(LoginBean(userId.toString(), session.token, session.refreshToken))
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()
}
