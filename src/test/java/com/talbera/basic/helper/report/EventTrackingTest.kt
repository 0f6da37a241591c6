/*
 * Starts the app without a login and checks the tracking events the server receives during
 * start-up. MMKV is wiped except for the privacy agreement, the app is initialized, and host 4
 * points at the server before SplashActivity is built. After the looper is pumped, there must be
 * exactly one client_start event carrying the common parameters and exactly one autologin_report
 * whose msg is {"result":2}.
 */
package com.talbera.basic.helper.report

import android.os.Looper
import com.talbera.app.activity.SplashActivity
import com.talbera.app.helper.AppInitor
import com.talbera.basic.AppBuildConfig
import com.talbera.basic.AppHostUtil
import com.talbera.libutil.commonutil.MMKVUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.CloudApiStandIn
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class EventTrackingTest {
    private val server = CloudApiStandIn()

    @After
    fun stop() = server.shutdown()

    @Test
    fun startEventsReachTheTrackingEndpointWithTheCommonParameters() {
        val app = RuntimeEnvironment.getApplication()
        MMKVUtil.getAllKeys()?.forEach { MMKVUtil.removeKey(it) }
        MMKVUtil.encode("agree_private_agreement", true)
        AppInitor.initAppSynchronously(app)
        AppHostUtil.setManualHost(4, server.start())
        val splash = Robolectric.buildActivity(SplashActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        // 20 rounds of a 10 ms sleep and 50 ms of looper time; each single() below fails if its
        // event is missing or was sent more than once.
        repeat(20) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
        val start = server.events.single { it.name == "client_start" }.fields
        // The four common fields are compared as one list, so a failure shows all of them
        // together.
        assertEquals(listOf("android", AppBuildConfig.APPLICATION_ID, AppBuildConfig.VERSION_CODE.toString(), "event"),
            listOf(start["clientType"], start["cid"], start["cver"], start["uploadType"]))
        assertTrue(start["msg"]!!.contains("clientResolution"))
        assertEquals("{\"result\":2}", server.events.single { it.name == "autologin_report" }.fields["msg"])
        splash.pause().stop().destroy()
    }
}
