/*
 * Exercises the device tab of MainActivity for a logged-in user against the server object: the
 * display modes, sorting, search, paging, refreshing, live previews, filtering, the trial phone,
 * and the buy, renew, expired and shared states. Each test logs in through AppTestBase, sets
 * rms_client_screen_interval to "1", and runs InitializationProvider so that ProcessLifecycleOwner
 * exists. It then builds the activity and finds its one DeviceFragment. Most assertions read
 * tab.instanceList, and page fragments are found by type among the tab's child fragments. Server
 * data is changed directly between taps, and idle() lets the tab pick up the results.
 */
package com.talbera.device

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.startup.InitializationProvider
import com.talbera.app.AppTestBase
import com.talbera.app.activity.MainActivity
import com.talbera.basic.global.GlobalData
import com.talbera.device.dialog.InsFiltrateDialog
import com.talbera.device.fragment.DeviceFragment
import com.talbera.device.fragment.PadGridFragment
import com.talbera.device.fragment.PadLargeFragment2
import com.talbera.device.fragment.PadListFragment
import com.talbera.device.fragment.PadSingleFragment2
import com.talbera.device.fragment.PadSingleTrialFragment
import com.talbera.libutil.commonutil.MMKVUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import standin.Sharing
import standin.addFriend
import standin.devices
import standin.sharing

/**
 * The device tab as the main screen shows it to a logged-in user, against the API stand-in, whose
 * user 10001 has Phone 01-07: 02 expiring, 03 offline, 04 in maintenance, 05 banned, 06 expired;
 * groups Work (01, 02) and Games (03, 04, 06).
 */
@RunWith(RobolectricTestRunner::class)
class DeviceTabTest : AppTestBase() {
    /**
     * Kept so the tests can move the activity through pause, stop, restart and resume.
     */
    private lateinit var main: ActivityController<MainActivity>
    private lateinit var tab: DeviceFragment
    /**
     * Phone 01 to Phone 07, in the order the tab lists them after login.
     */
    private val phones = (1..7).map { "Phone 0$it" }

    @Before
    fun loggedIn() {
        logIn()
        GlobalData.systemConfigMap["rms_client_screen_interval"] = "1"
        Robolectric.setupContentProvider(InitializationProvider::class.java) // as the process starts: ProcessLifecycleOwner
        main = quietMain()
        // single() fails if the main screen holds no DeviceFragment or more than one.
        tab = main.get().supportFragmentManager.fragments.filterIsInstance<DeviceFragment>().single()
    }

    /**
     * Searches parent's child fragments, the tab by default, and requires exactly one of type T;
     * passing a page such as the large view finds that page's own children.
     */
    private inline fun <reified T : Fragment> page(parent: Fragment = tab) = parent.childFragmentManager.fragments.filterIsInstance<T>().single()

    private fun names() = tab.instanceList.map { it.instanceName }

    /**
     * Only rows already laid out have a view holder, so a position off screen fails on the !!.
     */
    private fun RecyclerView.row(position: Int): View = findViewHolderForAdapterPosition(position)!!.itemView

    /** Taps [anchor], then the item [itemId] of the popup it opens. */
    private fun popup(anchor: View, itemId: Int) {
        Thread.sleep(500) // a tap within 500 ms of the last one on the same view is dropped
        anchor.performClick()
        // Two idle steps give the popup time to open before its item is looked up.
        idle(2)
        popupView(itemId).performClick()
        idle()
    }

    @Test
    fun showsThePhonesInEachView() {
        assertEquals(phones, names())
        val large = page<PadLargeFragment2>()
        assertEquals(8, large.mBinding.vpPadList.viewPager.adapter!!.itemCount) // the trial page first
        // The 7 phones plus the trial page make 8 pages, and the pager opens on the first, hence
        // "1/8".
        assertEquals("1/8", large.mBinding.tvPageNumber.text.toString())
        popup(tab.mBinding.rlDisplayMode, R.id.tv_list)
        assertEquals(7, page<PadListFragment>().mBinding.rvList.adapter!!.itemCount)
        // Each grid choice maps to a column count (4 grid to 2 columns, 9 to 3, 16 to 4), and
        // every grid still holds all 7 phones.
        for ((item, columns) in listOf(R.id.tv_4_grid to 2, R.id.tv_9_grid to 3, R.id.tv_16_grid to 4)) {
            popup(tab.mBinding.rlDisplayMode, item)
            val grid = page<PadGridFragment>().mBinding.rvList
            assertEquals(columns, (grid.layoutManager as GridLayoutManager).spanCount)
            assertEquals(7, grid.adapter!!.itemCount)
        }
    }

    @Test
    fun sortsSearchesAndPages() {
        popup(tab.mBinding.rlSortLayout, R.id.sort_by_name)
        // Sorting by name puts Phone 07 first.
        assertEquals(phones.reversed(), names())
        popup(tab.mBinding.rlSortLayout, R.id.sort_by_time) // oldest first
        assertEquals(phones, names())
        // Choosing sort by time a second time reverses that order.
        popup(tab.mBinding.rlSortLayout, R.id.sort_by_time)
        assertEquals(phones.reversed(), names())
        tab.mBinding.searchSwitch.performClick()
        tab.mBinding.etSearchText.setText("cp000105") // names and codes, any case
        idle()
        assertEquals(listOf("Phone 05"), names())
        tab.mBinding.exitSearch.performClick()
        idle()
        assertEquals(7, names().size)
        // 70 more phones make 77, more than one list page.
        repeat(70) { server.devices.add(10001, "Spare %02d".format(it)) }
        popup(tab.mBinding.rlDisplayMode, R.id.tv_list) // 60 a page
        assertEquals(60, names().size)
        // Loading more fetches the remaining 17 of the 77.
        page<PadListFragment>().mBinding.refreshLayout.autoLoadMore()
        idle(30)
        assertEquals(77, names().size)
    }

    @Test
    fun refreshesOnPullAndAfterLongInBackground() {
        popup(tab.mBinding.rlDisplayMode, R.id.tv_list)
        server.devices.add(10001, "Phone 08")
        // A pull refresh reloads from the server and so picks up Phone 08.
        page<PadListFragment>().mBinding.refreshLayout.autoRefresh()
        idle(30)
        assertTrue("Phone 08" in names())
        server.devices.add(10001, "Phone 09")
        // Phone 09 is added before going to the background; a brief stop and restart must not
        // refetch.
        main.pause().stop()
        idle()
        main.restart().resume()
        idle()
        assertFalse("Phone 09" in names()) // away briefly
        main.pause().stop()
        idle()
        // Reflection moves onAppBackgroundTime 301 s into the past, as if the app had been away
        // that long, so the resume below refreshes without a real wait.
        DeviceFragment::class.java.getDeclaredField("onAppBackgroundTime").apply { isAccessible = true }
            .setLong(tab, System.currentTimeMillis() - 301_000)
        main.restart().resume()
        idle()
        assertTrue("Phone 09" in names())
    }

    @Test
    fun aRefreshAfterLongInBackgroundKeepsTheGridOnTheSamePhone() {
        (8..40).forEach { server.devices.add(10001, "Phone %02d".format(it)) }
        // Phones 08 to 40, added above, bring the list to 40, enough for the 16 grid to scroll.
        popup(tab.mBinding.rlDisplayMode, R.id.tv_16_grid)
        val layout = page<PadGridFragment>().mBinding.rvList.layoutManager as GridLayoutManager
        fun first() = tab.instanceList[layout.findFirstVisibleItemPosition()].instanceName
        // Position 20 is the 21st phone, Phone 21.
        layout.scrollToPositionWithOffset(20, 0)
        idle()
        assertEquals("Phone 21", first())
        // Removing Phone 01 to 04 on the server moves Phone 21 from position 20 to 16 after the
        // reload; the check below expects the grid to follow the phone, not the position.
        server.devices.phones.removeAll { it.name in phones.take(4) }
        main.pause().stop()
        idle()
        DeviceFragment::class.java.getDeclaredField("onAppBackgroundTime").apply { isAccessible = true }
            .setLong(tab, System.currentTimeMillis() - 301_000)
        main.restart().resume()
        idle(30)
        assertEquals("Phone 21", first())
    }

    @Test
    fun showsLivePreviewsUnlessTurnedOff() {
        val large = page<PadLargeFragment2>()
        // Item 1 is Phone 01, because item 0 is the trial page.
        large.mBinding.vpPadList.viewPager.setCurrentItem(1, false)
        idle()
        val phone01 = page<PadSingleFragment2>(large)
        assertEquals("Phone 01", phone01.currentInsBean.instanceName)
        // The preview counts as loaded once the image view holds a BitmapDrawable.
        assertTrue(idleUntil { phone01.mBinding.ivPreview.drawable is BitmapDrawable })
        popup(tab.mBinding.rlDisplayMode, R.id.tv_4_grid)
        val grid = page<PadGridFragment>().mBinding.rvList
        assertTrue(idleUntil { grid.row(0).findViewById<ImageView>(R.id.riv_screenshot).drawable is BitmapDrawable })
        // Row 2 is Phone 03, the offline one, which shows the Offline tip.
        assertEquals("Offline", grid.row(2).findViewById<TextView>(R.id.tv_tips).text.toString())
        // Only the MMKV value is written, with no UI action, and the rows already on screen are
        // expected to switch to the "Preview off" tip while idling.
        MMKVUtil.encode("screenshot_show_type_config", 1) // previews off
        val tip = grid.row(0).findViewById<TextView>(R.id.tv_tips)
        assertTrue(idleUntil { tip.text.toString() == "Preview off" })
    }

    @Test
    fun filtersByStatusAndGroup() {
        tab.mBinding.rlFilterLayout.performClick()
        idle()
        var dialog = main.get().supportFragmentManager.fragments.filterIsInstance<InsFiltrateDialog>().single()
        // 4 online: of the 7 phones, 03 is offline, 04 is in maintenance and 05 is banned, which
        // leaves 01, 02, 06 and 07.
        assertEquals("Online (4)", dialog.binding.tvOnline.text.toString())
        // Row 1 is Games (03, 04, 06): one phone online (06) and one offline (03).
        dialog.binding.rvGroup.row(1).performClick() // Games: its own counts
        idle()
        assertEquals("Online (1)", dialog.binding.tvOnline.text.toString())
        assertEquals("Offline (1)", dialog.binding.tvOffline.text.toString())
        dialog.binding.tvOffline.performClick()
        dialog.binding.tvConfirm.performClick()
        idle()
        // Offline within Games leaves only Phone 03, and the label counts one active filter.
        assertEquals(listOf("Phone 03"), names())
        assertEquals("Filter(1)", tab.mBinding.tvFilter.text.toString())
        tab.mBinding.rlFilterLayout.performClick()
        idle()
        dialog = main.get().supportFragmentManager.fragments.filterIsInstance<InsFiltrateDialog>().single()
        dialog.binding.tvDisable.performClick() // banned, still in Games: none
        dialog.binding.tvConfirm.performClick()
        idle()
        // An empty result shows the status area with the no-match tip.
        assertEquals(View.VISIBLE, tab.mBinding.llDeviceStatus.visibility)
        assertEquals("No cloud phone matches", tab.mBinding.tvStatusTips.text.toString())
    }

    @Test
    fun claimsTheTrialPhone() {
        val large = page<PadLargeFragment2>()
        // The trial page in the large view holds the claim button.
        page<PadSingleTrialFragment>(large).mBinding.tvReceive.performClick()
        idle(30)
        // The claimed phone is added at the end, and the trial qualification drops to 0.
        assertEquals(phones + "Trial phone", names())
        assertEquals(0, GlobalData.trialQualification)
        // The claimed phone takes the trial page's place, so the count stays 8.
        assertEquals(8, large.mBinding.vpPadList.viewPager.adapter!!.itemCount) // no trial page now
    }

    @Test
    fun aTrialClaimedElsewhereIsRefused() {
        // Marks user 10001 as having already claimed the trial, so the server refuses this claim.
        server.devices.trialClaimed += 10001L
        page<PadSingleTrialFragment>(page<PadLargeFragment2>()).mBinding.tvReceive.performClick()
        idle(30)
        assertEquals("The free trial has already been claimed", ShadowToast.getTextOfLatestToast())
        assertEquals(phones, names())
    }

    @Test
    fun buyAndRenewOpenTheTransactionScreens() {
        tab.mBinding.ivPurchase.performClick()
        // nextStartedActivity takes each intent off the recorded queue, so every started screen is
        // read exactly once.
        val buy = shadowOf(main.get()).nextStartedActivity
        assertEquals("com.talbera.transaction.activity.ProductActivity", buy.component!!.className)
        assertEquals("device_home", buy.getStringExtra("from"))
        popup(tab.mBinding.rlDisplayMode, R.id.tv_list)
        // Row 0 is Phone 01; renewing it leaves exactly that phone in
        // GlobalData.selectInstanceList.
        page<PadListFragment>().mBinding.rvList.row(0).findViewById<View>(R.id.iv_renew).performClick()
        val renew = shadowOf(main.get()).nextStartedActivity
        assertEquals("renewal", renew.getStringExtra("deal_type"))
        assertEquals(listOf("Phone 01"), GlobalData.selectInstanceList.map { it.instanceName })
    }

    @Test
    fun anExpiredPhoneShowsExpiredAndNoManageEntry() {
        popup(tab.mBinding.rlDisplayMode, R.id.tv_list)
        val rows = page<PadListFragment>().mBinding.rvList
        // Row 5 is Phone 06, the expired phone; its manage button is hidden but still takes up its
        // space.
        assertEquals("Expired", rows.row(5).findViewById<TextView>(R.id.tv_instance_left_time).text.toString())
        assertEquals(View.INVISIBLE, rows.row(5).findViewById<View>(R.id.iv_manage).visibility)
        // The time left is shown in days and hours.
        assertEquals("Left 29 d 23 h", rows.row(0).findViewById<TextView>(R.id.tv_instance_left_time).text.toString())
        assertEquals(View.VISIBLE, rows.row(0).findViewById<View>(R.id.iv_manage).visibility)
    }

    @Test
    fun aPhoneSharedToTheUserShowsTheShareEndAndNoRenew() {
        server.addFriend()
        val phone = server.devices.add(10002, "A friend's phone")
        // The share ends 5 h and 1 min from now (5 × 3,600,000 + 60,000 ms), so the row still
        // starts with "Left 5 h" after the time the test takes.
        server.sharing.shares += Sharing.Share(phone.instanceId, 10002, 10001, null, System.currentTimeMillis() + 5 * 3_600_000L + 60_000)
        popup(tab.mBinding.rlDisplayMode, R.id.tv_list)
        // The refresh is what fetches the newly shared phone from the server.
        page<PadListFragment>().mBinding.refreshLayout.autoRefresh()
        idle(30)
        // The shared phone appears in row 0, ahead of the user's own phones.
        val row = page<PadListFragment>().mBinding.rvList.row(0)
        assertEquals("A friend's phone", row.findViewById<TextView>(R.id.tv_instance_name).text.toString())
        assertTrue(row.findViewById<TextView>(R.id.tv_instance_left_time).text.startsWith("Left 5 h"))
        assertEquals(View.GONE, row.findViewById<View>(R.id.iv_renew).visibility)
    }
}
