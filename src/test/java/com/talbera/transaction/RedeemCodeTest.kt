/*
 * Redeems codes on the add screen for new phones and on the renewal screen for chosen phones, and
 * checks the redeem history. Results are read from toasts, the result dialog, and the server's
 * devices and orders state. redeem() types the codes one per line and waits out the button's tap
 * limit before confirming. After a success, both the add screen and the renewal screen move on to
 * the history.
 */
package com.talbera.transaction

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.talbera.app.AppTestBase
import com.talbera.basic.bean.ConfigBean
import com.talbera.basic.bean.InstanceBean
import com.talbera.basic.global.GlobalData
import com.talbera.basic.global.GlobalJumpUtil
import com.talbera.transaction.activity.RedeemCodeRecordActivity
import com.umocloudcn.cphone.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.OrdersState
import standin.devices
import standin.orders

/** Redeeming codes for new phones and to renew phones, and the redeem history, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class RedeemCodeTest : AppTestBase() {
    /**
     * A code is RDMC followed by a 12-digit zero-padded number, 16 characters in all: code(3) is
     * RDMC000000000003.
     */
    private fun code(i: Int) = "RDMC%012d".format(i)

    @Before
    fun loggedIn() {
        logIn()
        // Two OS versions are offered, so position 1 of the version list is Android 13.
        GlobalData.configOsList = listOf(ConfigBean("Android 12", "12"), ConfigBean("Android 13", "13"))
    }

    private fun Activity.rows(id: Int = R.id.rv_list) = findViewById<RecyclerView>(id).adapter!!.itemCount
    private fun Activity.redeem(codes: String) {
        findViewById<TextView>(R.id.edit_code).text = codes
        Thread.sleep(500) // the button takes one tap in 500 ms
        findViewById<View>(R.id.confirmed).performClick()
    }

    @Test
    fun codesForNewPhonesWithAnOsVersion() {
        val add = open(GlobalJumpUtil::launchUseRedemptionCodeAddActivity)
        val versions = add.findViewById<RecyclerView>(R.id.rv_os_version)
        // The list is measured and laid out by hand so its view holders exist before position 1 is
        // clicked.
        versions.measure(0, 0); versions.layout(0, 0, 1000, 200)
        versions.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val before = server.devices.phones.size
        // Two codes, one per line, give the user two new phones, each with the chosen version.
        add.redeem("${code(1)}\n${code(2)}")
        eventually("2 codes redeemed", ::toast)
        assertEquals(listOf("13", "13"), server.devices.phones.drop(before).map { it.osVersion })
        val history = follow(add)
        eventually(2) { history.rows() }
    }

    @Test
    fun codesTheAppOrTheServerRefuse() {
        val add = open(GlobalJumpUtil::launchUseRedemptionCodeAddActivity)
        add.redeem("")
        assertEquals("Enter the codes to redeem first", toast())
        // 201 codes is one over the limit of 200.
        add.redeem((1..201).joinToString("\n") { code(it) })
        assertEquals("At most 200 codes at a time", toast())
        // Code 3 is marked as used by another user, so the server refuses it.
        server.orders.codes.getValue(code(3)).usedBy = 10002
        add.redeem("${code(3)}\n${code(4)}X") // the 17th character makes a code of its own
        idleUntil { add.supportFragmentManager.findFragmentByTag("RedeemResultDialog") != null }
        val dialog = add.supportFragmentManager.findFragmentByTag("RedeemResultDialog")!!.requireView()
        // Only code 4 succeeds; code 3 and the extra character fail, and the dialog's
        // tv_redeem_code names code 3.
        assertEquals("1", dialog.findViewById<TextView>(R.id.tv_success_count).text.toString())
        assertEquals("2", dialog.findViewById<TextView>(R.id.tv_fail_count).text.toString())
        assertEquals(2, dialog.findViewById<RecyclerView>(R.id.rv_fail_list).adapter!!.itemCount)
        assertEquals("Codes: ${code(3)}", dialog.findViewById<TextView>(R.id.tv_redeem_code).text.toString())
    }

    @Test
    fun renewChosenPhonesOneCodeAPhone() {
        val phones = server.devices.phones.take(2)
        val expiry = phones.map { it.expTime }
        val renew = open { GlobalJumpUtil.launchRedeemCodeRenewal(it, phones.map { p -> InstanceBean(p.instanceId, p.name) }) }
        // Three codes for two phones, one code each, so each phone gains 30 days and code 7 stays
        // unused.
        renew.redeem((5..7).joinToString("\n") { code(it) })
        eventually("2 codes redeemed", ::toast)
        assertEquals(expiry.map { it + 30 * OrdersState.DAY }, phones.map { it.expTime })
        assertEquals(null, server.orders.codes.getValue(code(7)).usedBy)
        assertTrue(follow(renew) is RedeemCodeRecordActivity)
    }

    @Test
    fun renewalWithNoPhonesCloses() {
        val renew = open { GlobalJumpUtil.launchRedeemCodeRenewal(it, emptyList()) }
        // With no phones, the screen finishes at once and shows a toast.
        assertTrue(renew.isFinishing)
        assertEquals("No cloud phone was chosen", toast())
    }

    @Test
    fun historyPagesSearchesAndClears() {
        val now = System.currentTimeMillis()
        // Record i is i seconds older than now, which gives 25 records against a page of 20.
        for (i in 1..25) server.orders.history += OrdersState.Record(10001, code(i), "0", OrdersState.DAY, "Cloud phone $i",
            "Standard phone", "Android 12", now - i * 1000L)
        val history = open { GlobalJumpUtil.launchRedeemCodeRecordActivity(it, emptyList()) }
        eventually(20) { history.rows() }
        history.findViewById<SmartRefreshLayout>(R.id.refresh_layout).autoLoadMore()
        eventually(25) { history.rows() }
        history.findViewById<View>(R.id.iv_search).performClick()
        // Among the 25 codes, only code(13), RDMC000000000013, contains 0013.
        history.findViewById<TextView>(R.id.et_search_text).text = "0013"
        eventually(1) { history.rows() }
        // This tv_clear sits in content_container and clears the history once the CommonDialog
        // confirm is tapped, which leaves the empty tips.
        history.findViewById<View>(R.id.content_container).findViewById<View>(R.id.tv_clear).performClick()
        idle()
        history.supportFragmentManager.findFragmentByTag("CommonDialog")!!.requireView().findViewById<View>(R.id.tv_confirm).performClick()
        eventually("No redeem history yet") { history.findViewById<TextView>(R.id.tv_status_tips).text.toString() }
    }
}
