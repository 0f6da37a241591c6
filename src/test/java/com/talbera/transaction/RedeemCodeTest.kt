package com.talbera.transaction

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.talbera.app.helper.AppInitor
import com.talbera.basic.AppHostUtil
import com.talbera.basic.bean.ConfigBean
import com.talbera.basic.bean.InstanceBean
import com.talbera.basic.bean.LoginBean
import com.talbera.basic.global.GlobalData
import com.talbera.basic.global.GlobalJumpUtil
import com.talbera.basic.utils.UserInfoOperationUtil
import com.talbera.libutil.commonutil.MMKVUtil
import com.talbera.transaction.activity.RedeemCodeRecordActivity
import com.umocloudcn.cphone.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import standin.CloudApiStandIn
import standin.OrdersState
import standin.orders
import java.time.Duration

/** Redeeming codes for new phones and to renew phones, and the redeem history, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class RedeemCodeTest {
    private val server = CloudApiStandIn()
    private val app = RuntimeEnvironment.getApplication()
    private val controllers = ArrayList<ActivityController<out Activity>>()
    private fun code(i: Int) = "RDMC%012d".format(i)

    @Before
    fun loggedIn() {
        MMKVUtil.getAllKeys()?.forEach { MMKVUtil.removeKey(it) }
        AppInitor.initAppSynchronously(app)
        AppHostUtil.setManualHost(4, server.start())
        val s = server.login(10001)
        UserInfoOperationUtil.saveUserInfo(LoginBean(s.userId.toString(), s.token, s.refreshToken))
        GlobalData.configOsList = listOf(ConfigBean("Android 12", "12"), ConfigBean("Android 13", "13"))
    }

    @After
    fun end() {
        controllers.reversed().forEach { it.pause().stop().destroy() }
        server.shutdown()
    }

    /** Lets the app's time pass, with real time for the stand-in to answer, at least 1 s and until [done]. */
    private fun idle(done: () -> Boolean = { true }) {
        var n = 0
        while (n++ < 20 || (!done() && n < 400)) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
    }

    /** Starts the screen [from] (or the application, for a launcher) asked for last. */
    @Suppress("UNCHECKED_CAST")
    private fun follow(from: Context = app): FragmentActivity {
        val intent = (if (from is Activity) shadowOf(from) else shadowOf(app)).nextStartedActivity
        val c = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<out Activity>, intent).setup()
        controllers += c
        idle()
        return c.get() as FragmentActivity
    }

    private fun open(launch: (Context) -> Unit) = launch(app).let { follow() }
    private fun Activity.rows(id: Int = R.id.rv_list) = findViewById<RecyclerView>(id).adapter!!.itemCount
    private fun <T> eventually(expected: T, actual: () -> T) {
        idle { actual() == expected }
        assertEquals(expected, actual())
    }
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun Activity.redeem(codes: String) {
        findViewById<TextView>(R.id.edit_code).text = codes
        Thread.sleep(500) // the button takes one tap in 500 ms
        findViewById<View>(R.id.confirmed).performClick()
    }

    @Test
    fun codesForNewPhonesWithAnOsVersion() {
        val add = open(GlobalJumpUtil::launchUseRedemptionCodeAddActivity)
        val versions = add.findViewById<RecyclerView>(R.id.rv_os_version)
        versions.measure(0, 0); versions.layout(0, 0, 1000, 200)
        versions.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val before = server.orders.phones.size
        add.redeem("${code(1)}\n${code(2)}")
        eventually("2 codes redeemed", ::toast)
        assertEquals(listOf("13", "13"), server.orders.phones.drop(before).map { it.osVersion })
        val history = follow(add)
        eventually(2) { history.rows() }
    }

    @Test
    fun codesTheAppOrTheServerRefuse() {
        val add = open(GlobalJumpUtil::launchUseRedemptionCodeAddActivity)
        add.redeem("")
        assertEquals("Enter the codes to redeem first", toast())
        add.redeem((1..201).joinToString("\n") { code(it) })
        assertEquals("At most 200 codes at a time", toast())
        server.orders.codes.getValue(code(3)).usedBy = 10002
        add.redeem("${code(3)}\n${code(4)}X") // the 17th character makes a code of its own
        idle { add.supportFragmentManager.findFragmentByTag("RedeemResultDialog") != null }
        val dialog = add.supportFragmentManager.findFragmentByTag("RedeemResultDialog")!!.requireView()
        assertEquals("1", dialog.findViewById<TextView>(R.id.tv_success_count).text.toString())
        assertEquals("2", dialog.findViewById<TextView>(R.id.tv_fail_count).text.toString())
        assertEquals(2, dialog.findViewById<RecyclerView>(R.id.rv_fail_list).adapter!!.itemCount)
        assertEquals("Codes: ${code(3)}", dialog.findViewById<TextView>(R.id.tv_redeem_code).text.toString())
    }

    @Test
    fun renewChosenPhonesOneCodeAPhone() {
        val phones = server.orders.phones.take(2)
        val expiry = phones.map { it.expireTime }
        val renew = open { GlobalJumpUtil.launchRedeemCodeRenewal(it, phones.map { p -> InstanceBean(p.instanceId, p.instanceName) }) }
        renew.redeem((5..7).joinToString("\n") { code(it) })
        eventually("2 codes redeemed", ::toast)
        assertEquals(expiry.map { it + 30 * OrdersState.DAY }, phones.map { it.expireTime })
        assertEquals(null, server.orders.codes.getValue(code(7)).usedBy)
        assertTrue(follow(renew) is RedeemCodeRecordActivity)
    }

    @Test
    fun renewalWithNoPhonesCloses() {
        val renew = open { GlobalJumpUtil.launchRedeemCodeRenewal(it, emptyList()) }
        assertTrue(renew.isFinishing)
        assertEquals("No cloud phone was chosen", toast())
    }

    @Test
    fun historyPagesSearchesAndClears() {
        val now = System.currentTimeMillis()
        for (i in 1..25) server.orders.history += OrdersState.Record(10001, code(i), "0", OrdersState.DAY, "Cloud phone $i",
            "Standard phone", "Android 12", now - i * 1000L)
        val history = open { GlobalJumpUtil.launchRedeemCodeRecordActivity(it, emptyList()) }
        eventually(20) { history.rows() }
        history.findViewById<SmartRefreshLayout>(R.id.refresh_layout).autoLoadMore()
        eventually(25) { history.rows() }
        history.findViewById<View>(R.id.iv_search).performClick()
        history.findViewById<TextView>(R.id.et_search_text).text = "0013"
        eventually(1) { history.rows() }
        history.findViewById<View>(R.id.content_container).findViewById<View>(R.id.tv_clear).performClick()
        idle()
        history.supportFragmentManager.findFragmentByTag("CommonDialog")!!.requireView().findViewById<View>(R.id.tv_confirm).performClick()
        eventually("No redeem history yet") { history.findViewById<TextView>(R.id.tv_status_tips).text.toString() }
    }
}
