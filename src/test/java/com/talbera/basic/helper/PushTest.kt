/*
 * Starts the app from its launcher entry as an already logged-in user and checks that the Firebase
 * messaging token is recorded by the CloudApiStandIn server under user 10001. The test wipes MMKV,
 * writes saved-login keys taken from a session the server issued, and initializes the app
 * synchronously. It then points host slot 4 at the server before SplashActivity is built, so the
 * start-up requests go to it. The main looper is pumped for a fixed time rather than until a
 * condition holds, and the server is shut down after the test.
 */
package com.talbera.basic.helper

import android.os.Looper
import com.talbera.app.activity.SplashActivity
import com.talbera.app.helper.AppInitor
import com.talbera.basic.AppHostUtil
import com.talbera.libutil.commonutil.MMKVUtil
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.CloudApiStandIn
import standin.PlayServicesStandIn
import standin.PushServiceStandIn
import java.time.Duration

/** A logged-in start with Play services present: the FCM token is bound to the user. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesStandIn::class], instrumentedPackages = ["com.google.android.gms.common"])
class PushTest {
    private val server = CloudApiStandIn()

    @After
    fun stop() = server.shutdown()

    @Test
    fun startBindsTheFcmTokenToTheUser() {
        val app = RuntimeEnvironment.getApplication()
        // The session comes from the server itself, so the userId and tokens written below are
        // ones it issued.
        val session = server.login(10001)
        // Every key is removed first so the start depends only on the values written next.
        MMKVUtil.getAllKeys()?.forEach { MMKVUtil.removeKey(it) }
        mapOf("agree_private_agreement" to true, "is_first_install" to false, "Auto_login" to true, "userId" to session.userId,
            "token" to session.token, "refreshToken" to session.refreshToken).forEach { (k, v) -> MMKVUtil.encode(k, v) }
        AppInitor.initAppSynchronously(app)
        // The host is set after initialization and before the activity is built; the value
        // returned by server.start() becomes host 4.
        AppHostUtil.setManualHost(4, server.start())
        PushServiceStandIn.install(app)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        // Each of the 40 rounds sleeps 10 ms of real time for background threads and advances the
        // main looper by 50 ms: about 0.4 s real and 2 s of looper time in all, after which the
        // check runs whether or not the work is done.
        repeat(40) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
        // token.result reads the task's result directly, so the token task must have completed by
        // this point.
        assertEquals(FirebaseMessaging.getInstance().token.result, server.pushTokens[10001L])
        splash.pause().stop().destroy()
    }
}
