/*
 * Runs the app's startup screens against a local API server as a returning user with consent given
 * and a stored session. Each test checks what the server's answers produce: global config, the
 * splash advert countdown, session refresh, update and advert dialogs, and reminders. Tests mix 10
 * ms real sleeps with 50 ms looper steps so server threads can answer while the app's time moves.
 * Every activity built is kept, destroyed in reverse order after the test, and then the server is
 * shut down.
 */
package com.talbera.app

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.talbera.app.activity.MainActivity
import com.talbera.app.activity.SplashActivity
import com.talbera.app.dialog.ForcePopMessageDialog
import com.talbera.app.dialog.PicAdDialog
import com.talbera.app.dialog.ProxyExpiredReminderDialog
import com.talbera.app.helper.AppInitor
import com.talbera.app.viewmodel.MainModel
import com.talbera.basic.AppHostUtil
import com.talbera.basic.DateUtil
import com.talbera.basic.bean.LoginBean
import com.talbera.basic.dialog.AppUpgradeDialog
import com.talbera.basic.global.GlobalData
import com.talbera.basic.utils.UserInfoOperationUtil
import com.talbera.libutil.commonutil.MMKVUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.CloudApiStandIn
import java.time.Duration

/**
 * The start's server jobs against the API stand-in: config, boot advert, session restore, the
 * update, the home advert and reminders.
 */
@RunWith(RobolectricTestRunner::class)
class StartServerJobsTest {
    private val server = CloudApiStandIn()
    private val controllers = ArrayList<ActivityController<out Activity>>()
    private lateinit var session: CloudApiStandIn.Session

    /** A returning user: consent given, logged in before. */
    @Before
    fun returningUser() {
        // MMKV is emptied before anything is stored, so no keys from earlier tests remain. The
        // session for user 10001 and both consent flags are then written ahead of app
        // initialization.
        MMKVUtil.getAllKeys()?.forEach { MMKVUtil.removeKey(it) }
        AppHostUtil.setManualHost(4, server.start())
        session = server.login(10001)
        MMKVUtil.encode("agree_private_agreement", true)
        MMKVUtil.encode("is_first_install", false)
        UserInfoOperationUtil.saveUserInfo(LoginBean("10001", session.token, session.refreshToken))
        AppInitor.initAppSynchronously(RuntimeEnvironment.getApplication())
    }

    @After
    fun end() {
        // Reverse order destroys the screens stacked last first, and screens a test has already
        // destroyed are skipped.
        controllers.reversed().forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        server.shutdown()
    }

    /**
     * ms is looper time: idle(1000) is 20 rounds, about 200 ms of real time.
     */
    private fun idle(ms: Long) = repeat((ms / 50).toInt()) {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    private fun <T : Activity> start(type: Class<T>): T =
        Robolectric.buildActivity(type, Intent()).also { controllers.add(it) }.setup().get()

    /**
     * Drains every recorded start and reverses the list so it runs oldest first. A second call
     * sees only starts made after the first call, which bootAdvert relies on.
     */
    private fun started(from: Activity) =
        generateSequence { shadowOf(from).nextStartedActivity }.toList().reversed().map { it.component?.className }

    /**
     * Returns the last dialog of type D among the activity's fragments, or null when none was
     * added.
     */
    private inline fun <reified D : DialogFragment> dialog(activity: FragmentActivity) =
        activity.supportFragmentManager.fragments.filterIsInstance<D>().lastOrNull()

    private fun DialogFragment.click(id: Int) = requireView().findViewById<View>(id).performClick()

    @Test
    fun startupConfigLandsInGlobalData() {
        start(SplashActivity::class.java)
        idle(1000)
        assertEquals("500", GlobalData.systemConfigMap["trade_sku_max_limit_per_order"])
        assertEquals(listOf("socks5", "http"), GlobalData.configProtocolList.map { it.value })
    }

    @Test
    fun bootAdvertCountsDownThenSessionGoesOnToMain() {
        GlobalData.userInfo = null // a new process
        val splash = start(SplashActivity::class.java)
        idle(1000)
        val skip = splash.findViewById<android.widget.TextView>(R.id.tv_skip)
        assertEquals(View.VISIBLE, skip.visibility)
        // Accepting 5 or 4 allows for the countdown having ticked once during the first second.
        assertTrue(skip.text.startsWith("4") || skip.text.startsWith("5"))
        assertEquals(emptyList<String>(), started(splash))
        idle(5000)
        // The stored token no longer matches the login's token, so startup refreshed the session.
        assertNotEquals(session.token, MMKVUtil.decodeString("token", ""))
        assertEquals(listOf(MainActivity::class.java.name), started(splash))
        assertEquals("M10001", GlobalData.userInfo?.memberCode) // the restored session's profile, for the side menu
    }

    @Test
    fun leavingDuringTheBootAdvertOpensNothingAfterwards() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java, Intent()).also { controllers.add(it) }.setup()
        idle(1000)
        assertEquals(View.VISIBLE, splash.get().findViewById<View>(R.id.tv_skip).visibility)
        // Destroying the splash during the advert must cancel its pending start, so nothing is
        // launched 6 s later.
        splash.pause().stop().destroy()
        idle(6000)
        assertEquals(emptyList<String>(), started(splash.get()))
    }

    @Test
    fun noAdvertGoesOnAfterItsDelay() {
        // An empty bootScreen list leaves no advert to show.
        server.adverts["bootScreen"] = mutableListOf()
        val splash = start(SplashActivity::class.java)
        idle(2000)
        assertEquals(View.GONE, splash.findViewById<View>(R.id.tv_skip).visibility)
        assertEquals(listOf(MainActivity::class.java.name), started(splash))
    }

    @Test
    fun refusedRefreshFallsBackToLogin() {
        // When the refresh is refused, main is still started and login is stacked over it.
        server.revoke(10001)
        val splash = start(SplashActivity::class.java)
        idle(6000)
        assertEquals(listOf(MainActivity::class.java.name, "com.talbera.user.activity.LoginActivity"), started(splash))
    }

    @Test
    fun expiredTokenIsRefreshedAndTheCallRetried() {
        server.expireToken(10001)
        val model = MainModel()
        // observeForever keeps the LiveData active for the whole test without needing a lifecycle
        // owner.
        model.getReminderLiveData().observeForever { }
        model.loadReminders("CHECK_PROXY_IP_EXPIRED")
        idle(1500)
        // The reminder arriving at all shows the call was retried after the refresh, and the new
        // stored token confirms that refresh.
        assertEquals("CHECK_PROXY_IP_EXPIRED", model.getReminderLiveData().value!!.peekContent().single().remindType)
        assertNotEquals(session.token, MMKVUtil.decodeString("token", ""))
    }

    @Test
    fun callsMeetingAnExpiredTokenTogetherAllRefreshAndTheUserStaysSignedIn() {
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent()).also { controllers.add(it) }.setup()
        idle(3000)
        // Pausing and stopping before expiring the token makes the resume's calls the first to
        // meet it.
        main.pause().stop()
        server.expireToken(10001)
        // Records the server's token count before resuming, so the number of refreshes the resume
        // causes can be measured.
        val tokens = server.tokens.size
        main.restart().resume()
        idle(3000)
        assertFalse(started(main.get()).any { it.orEmpty().endsWith("LoginActivity") })
        assertFalse(UserInfoOperationUtil.isUserNotLogin())
        assertTrue(server.tokens.size >= tokens + 2) // both calls of the resume met the expired token
    }

    @Test
    fun optionalUpdateDownloadsAndHandsTheApkToTheInstaller() {
        server.latestVersion = CloudApiStandIn.ClientVersion(1042000, "New")
        val main = start(MainActivity::class.java)
        idle(1000)
        val update = dialog<AppUpgradeDialog>(main)!!
        // The optional update stays cancelable, unlike the forced update in the next test.
        assertTrue(update.isCancelable)
        update.click(R.id.tv_update)
        idle(2000)
        // After the update click and 2 s of app time, the next started activity is the install
        // intent for the downloaded APK.
        val install = shadowOf(main).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("com.umocloudcn.cphone.fileProvider", install.data!!.authority)
    }

    @Test
    fun mandatoryUpdateCannotBeDismissed() {
        server.latestVersion = CloudApiStandIn.ClientVersion(1042000, "New", forceUpdate = true)
        val main = start(MainActivity::class.java)
        idle(1000)
        val update = dialog<AppUpgradeDialog>(main)!!
        assertFalse(update.isCancelable)
        assertEquals(main.getString(R.string.basic_upgrade_exit), update.requireView().findViewById<android.widget.TextView>(R.id.tv_close).text)
    }

    @Test
    fun homeAdvertStopsAtItsDailyCapAndForTodayWhenAsked() {
        val today = DateUtil.timeToFormat(System.currentTimeMillis(), "yyyy.MM.dd")
        var main = start(MainActivity::class.java)
        idle(1000)
        val advert = dialog<PicAdDialog>(main)!!
        // Ticking the today box before closing must store today's date under the user's key.
        advert.requireView().findViewById<android.widget.CheckBox>(R.id.cb_today).isChecked = true
        advert.click(R.id.iv_close)
        idle(500)
        assertEquals(today, MMKVUtil.decodeString("key_home_dialog_day10001", ""))
        // a count at the cap (2 a day) skips the advert and goes on to the reminders
        MMKVUtil.removeKey("key_home_dialog_day10001")
        // The count is stored as JSON with todayCount and dateDay, keyed by user like the day key
        // above.
        MMKVUtil.encode("key_home_dialog_day_count10001", """{"todayCount":2,"dateDay":"$today"}""")
        GlobalData.isToggleLogin = true
        main = start(MainActivity::class.java)
        idle(1000)
        assertEquals(null, dialog<PicAdDialog>(main))
        assertTrue(dialog<ForcePopMessageDialog>(main) != null) // the proxy reminder came once today already
    }

    @Test
    fun remindersCopyTheIpsAndMarkTheMessageRead() {
        // An empty homePage list removes the home advert, so the proxy reminder is shown first.
        server.adverts["homePage"] = mutableListOf()
        val main = start(MainActivity::class.java)
        idle(1000)
        val proxies = dialog<ProxyExpiredReminderDialog>(main)!!
        proxies.click(R.id.btn_copy)
        val clipboard = main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copied text joins the expiring IPs with commas and no spaces.
        assertEquals("203.0.113.10,203.0.113.11", clipboard.primaryClip!!.getItemAt(0).text)
        proxies.click(R.id.iv_close)
        idle(500)
        dialog<ForcePopMessageDialog>(main)!!.click(R.id.btn_commit)
        idle(1000)
        // single fails unless exactly one popup message exists, and that message must be marked
        // read after the commit click.
        assertTrue(server.messages.single { it.popup }.read)
    }
}
