package com.talbera.device

import android.content.Context
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.talbera.app.AppTestBase
import com.talbera.basic.global.GlobalData
import com.talbera.basic.global.GlobalJumpUtil
import com.talbera.device.activity.SharingCreateActivity
import com.talbera.device.dialog.DevManageDialog
import com.talbera.device.dialog.SharingAddTimeDialog
import com.talbera.device.dialog.SharingResultDialog
import com.talbera.device.fragment.DeviceFragment
import com.talbera.device.fragment.PadListFragment
import com.talbera.device.fragment.SharingListFragment
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import standin.addFriend
import standin.devices
import standin.sharing
import standin.users

/** Sharing user 10001's phones (Phone 01 is 101, 30 days left) with user 10002 (friend@example.com), and transferring them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class SharingTest : AppTestBase() {
    @Before
    fun start() {
        GlobalData.systemConfigMap.putAll(server.systemConfig)
        server.addFriend()
        logIn()
    }

    /**
     * Uses last() so that when several fragments of type T are attached, the one added most
     * recently is picked; with none attached it throws and the test fails.
     */
    private inline fun <reified T : Fragment> FragmentActivity.shown() = supportFragmentManager.fragments.filterIsInstance<T>().last()

    /**
     * The row must already be bound; a position that is off screen or not yet loaded has no view
     * holder, and the !! fails the test.
     */
    private fun RecyclerView.row(position: Int): View = findViewHolderForAdapterPosition(position)!!.itemView

    @Test
    fun sharesAPhoneToAnAccountFromItsPanel() {
        val main = quietMain(R.id.tv_list).get()
        val tab = main.shown<DeviceFragment>()
        // The tab's PadListFragment may not exist yet, so the list is looked up again on each call
        // and null comes back in place of an exception.
        val list = { tab.childFragmentManager.fragments.filterIsInstance<PadListFragment>().singleOrNull()?.mBinding?.rvList }
        // Polls up to 150 times, idling 2 steps each time, until row 0 is bound; this loop never
        // fails on its own, and a timeout surfaces as the single() or !! failure two lines below.
        repeat(150) { if (list()?.findViewHolderForAdapterPosition(0) == null) idle(2) }
        Thread.sleep(500)
        tab.childFragmentManager.fragments.filterIsInstance<PadListFragment>().single().mBinding.rvList.row(0).findViewById<View>(R.id.iv_manage).performClick()
        idle(2)
        // Entry 8 of the function grid must start SharingCreateActivity, since the cast on the
        // next line fails for any other screen.
        main.shown<DevManageDialog>().binding.rvFunction.row(8).performClick()
        val screen = follow(main) as SharingCreateActivity
        val view = screen.window.decorView
        // The first tap has no account entered, so it must be refused with a toast and start no
        // request.
        view.findViewById<View>(R.id.tv_share).performClick()
        assertEquals("Enter the account", ShadowToast.getTextOfLatestToast())
        view.findViewById<android.widget.EditText>(R.id.et_account).setText("friend@example.com")
        Thread.sleep(500)
        view.findViewById<View>(R.id.tv_share).performClick()
        idle(2)
        // Phone 101 has 30 days left, so 31 days is one too many, and the toast must repeat the
        // dialog's own max-time label; 2 days is then within the bound.
        val dialog = screen.shown<SharingAddTimeDialog>()
        dialog.binding.etDuration.setText("31")
        dialog.binding.rbDay.isChecked = true
        dialog.binding.tvConfirm.performClick()
        assertEquals(dialog.binding.tvMaxTime.text.toString(), ShadowToast.getTextOfLatestToast())
        dialog.binding.etDuration.setText("2")
        Thread.sleep(500)
        dialog.binding.tvConfirm.performClick()
        idle()
        assertEquals("1 succeeded, 0 failed", screen.shown<SharingResultDialog>().binding.tvSummary.text.toString())
        assertEquals(10002L, server.sharing.shares.single().toUser)
    }

    @Test
    fun keepsTheChosenPhonesWhenTheScreenIsRecreated() {
        // The selection is held only in GlobalData, so after recreate() the count must still come
        // from that list, which has one phone here.
        GlobalData.selectInstanceList = mutableListOf(com.talbera.basic.bean.InstanceBean(101, "Phone 01"))
        val screen = controller(SharingCreateActivity::class.java).recreate()
        idle()
        assertEquals(app.getString(R.string.basic_selected_device_count, 1),
            screen.get().findViewById<android.widget.TextView>(R.id.tv_selected_count).text.toString())
    }

    @Test
    fun refusesPhonesWithUnderAnHourLeft() {
        // Server time is set to now, so expTime is 1_800_000 ms (30 minutes) ahead, below the
        // one-hour minimum that the toast names.
        GlobalData.severTime = System.currentTimeMillis()
        GlobalData.selectInstanceList = mutableListOf(com.talbera.basic.bean.InstanceBean(101, "Phone 01", expTime = GlobalData.severTime + 1_800_000))
        val screen = open { GlobalJumpUtil.launchSharing(it) }
        // No account is entered; the refusal must come from the remaining-time check alone.
        screen.window.decorView.findViewById<View>(R.id.rb_code).performClick()
        screen.window.decorView.findViewById<View>(R.id.tv_share).performClick()
        assertEquals("A cloud phone with under an hour left can't be shared", ShadowToast.getTextOfLatestToast())
    }

    private fun share(id: Long, toUser: Long?, code: String?, end: Long = System.currentTimeMillis() + 2 * HOUR) =
        standin.Sharing.Share(id, 10001, toUser, code, end).also { server.sharing.shares += it }

    /**
     * Thread.sleep returns Unit, and also runs the tap after the wait, so the 500 ms always comes
     * before the click and the idle.
     */
    private fun FragmentActivity.click(id: Int) = Thread.sleep(500).also { window.decorView.findViewById<View>(id).performClick(); idle() }

    @Test
    fun acceptsAShareCodeOnce() {
        // The code is stored in upper case but typed in lower case further down, so the acceptance
        // must still match it.
        share(101, null, "CODE2345")
        logIn(10002)
        val screen = open { GlobalJumpUtil.launchSharingManage(it) }
        // The same code is accepted twice: the first try claims the share for 10002, and the
        // second must fail, which is the summary the last dialog shows.
        repeat(2) {
            screen.window.decorView.findViewById<android.widget.EditText>(R.id.et_share_code).setText("code2345")
            screen.click(R.id.tv_accept)
        }
        assertEquals("0 succeeded, 1 failed", screen.shown<SharingResultDialog>().binding.tvSummary.text.toString())
        assertEquals(10002L, server.sharing.shares.single().toUser)
    }

    @Test
    fun showsAShareAndItsAbsence() {
        share(101, 10002, null)
        // With 1 and phone 101 the screen shows the target account; with 3 and the same phone it
        // falls back to the empty-state text.
        val info = open { GlobalJumpUtil.launchSharingInfo(it, 1, 101) } as com.talbera.bizlibrary.activity.BaseTitleActivity
        assertEquals("friend@example.com", info.window.decorView.findViewById<android.widget.TextView>(R.id.tv_to_account).text.toString())
        val none = open { GlobalJumpUtil.launchSharingInfo(it, 3, 101) } as com.talbera.bizlibrary.activity.BaseTitleActivity
        assertEquals("This cloud phone is not shared", none.baseViewBinding.layoutStatus.tvStatusTips.text.toString())
    }

    @Test
    fun extendsWithinBoundsAndCancelsShareRecords() {
        GlobalData.severTime = System.currentTimeMillis()
        val first = share(101, 10002, null)
        // This share ends half an hour before phone 102 itself expires, so there is no room for
        // one more hour; choosing only row 1 must be refused.
        share(102, 10002, null, server.devices.phones[1].expTime - HOUR / 2)
        val screen = open { GlobalJumpUtil.launchSharingManage(it) }
        // ViewPager2's FragmentStateAdapter tags its fragments "f" plus the item id, so f0 is the
        // first tab's list.
        val list = screen.supportFragmentManager.findFragmentByTag("f0") as SharingListFragment
        screen.click(R.id.tv_manage)
        list.mBinding.rvList.row(1).performClick()
        screen.click(R.id.tv_confirm)
        assertEquals("None of the chosen cloud phones can have an hour more of sharing", ShadowToast.getTextOfLatestToast())
        list.mBinding.rvList.row(0).performClick()
        screen.click(R.id.tv_confirm)
        // After row 0 is added and confirmed, only phone 101 remains selected; 102, which cannot
        // be extended, is not carried into the dialog.
        assertEquals(listOf(101L), list.selectedItems.map { it.instanceId })
        val dialog = screen.shown<SharingAddTimeDialog>()
        dialog.binding.etDuration.setText("2")
        dialog.binding.tvConfirm.performClick()
        idle()
        assertEquals("Sharing time added", ShadowToast.getTextOfLatestToast())
        // The share first ended at now + 2 h; adding 2 gives about 4 h after severTime. Comparing
        // whole minutes (4 * 3_600_000 / 60_000 = 240) absorbs the milliseconds that passed during
        // the test.
        assertEquals(4 * HOUR / 60_000, (first.endTime - GlobalData.severTime) / 60_000)
        idle()
        list.mBinding.rvList.row(0).performClick()
        screen.click(R.id.tv_cancel)
        screen.shown<com.talbera.bizlibrary.dialog.CommonDialog>().binding.tvConfirm.performClick()
        idle()
        assertEquals(listOf(102L), server.sharing.shares.map { it.instanceId })
    }

    @Test
    fun keepsEachTabsRecordsWhenTheScreenIsRecreatedOverADialog() {
        share(101, 10002, null)
        val records = controller(com.talbera.device.activity.SharingManageListActivity::class.java)
        val tab = { i: Int -> records.get().findViewById<com.google.android.material.tabs.TabLayout>(R.id.tab_layout).getTabAt(i)!!.select(); idle() }
        val list = { i: Int -> (records.get().supportFragmentManager.findFragmentByTag("f$i") as SharingListFragment).mBinding.rvList }
        // Both tabs are visited first so that f0 and f1 exist before the activity is recreated.
        tab(1)
        tab(0)
        records.get().click(R.id.tv_manage)
        list(0).row(0).performClick()
        records.get().click(R.id.tv_cancel)
        // The cancel confirmation is still open at this point; after recreation no CommonDialog
        // may be restored, and tab 0 must still list its one record.
        records.recreate()
        idle()
        val screen = records.get()
        assertEquals(emptyList<Fragment>(), screen.supportFragmentManager.fragments.filterIsInstance<com.talbera.bizlibrary.dialog.CommonDialog>())
        assertEquals(1, list(0).adapter!!.itemCount)
        // The only seeded share is on phone 101, so searching for Phone 02 must empty the list;
        // the search is then cleared before tab 1 is checked.
        screen.baseViewBinding.layoutToolbar.etSearchText.setText("Phone 02")
        idle()
        assertEquals(0, list(0).adapter!!.itemCount)
        screen.baseViewBinding.layoutToolbar.etSearchText.setText("")
        idle()
        tab(1)
        assertEquals(0, list(1).adapter!!.itemCount)
    }

    @Test
    fun extendsShareCodesCopyingThemAndCancels() {
        GlobalData.severTime = System.currentTimeMillis()
        val code = share(101, null, "CODE3456")
        val screen = open { GlobalJumpUtil.launchSharingCodeManage(it) }
        screen.click(R.id.tv_manage)
        screen.window.decorView.findViewById<RecyclerView>(R.id.rv_list).row(0).performClick()
        screen.click(R.id.tv_confirm)
        screen.shown<SharingAddTimeDialog>().binding.etDuration.setText("1")
        screen.shown<SharingAddTimeDialog>().binding.tvConfirm.performClick()
        idle()
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager).primaryClip!!.getItemAt(0).text
        assertEquals("Phone 01,CODE3456,${code.endTime}", clip)
        screen.window.decorView.findViewById<RecyclerView>(R.id.rv_list).row(0).performClick()
        screen.click(R.id.tv_cancel)
        screen.shown<com.talbera.bizlibrary.dialog.CommonDialog>().binding.tvConfirm.performClick()
        idle()
        assertEquals(0, server.sharing.shares.size)
    }

    @Test
    fun transfersPhonesWithTheCodeAndKeepsTheHistory() {
        // Verification codes are sent to this phone number, which is the key used in users.sends
        // and users.codes below.
        GlobalData.userInfo = com.talbera.basic.bean.UserInfoBean(phoneNumber = "13800000001")
        GlobalData.selectInstanceList = mutableListOf(com.talbera.basic.bean.InstanceBean(101), com.talbera.basic.bean.InstanceBean(102))
        share(102, 10002, null)
        val screen = open { GlobalJumpUtil.launchTransferDevice(it) }
        val account = screen.window.decorView.findViewById<android.widget.EditText>(R.id.et_account_number)
        val code = screen.window.decorView.findViewById<android.widget.EditText>(R.id.act_verify_code)
        // The first confirm has no number entered, so it must be refused with a toast.
        screen.click(R.id.tv_confirm)
        assertEquals("Enter the phone number", ShadowToast.getTextOfLatestToast())
        // With two sends already counted for the number, asking for a code shows
        // ImageVerifyCodeDialog. The counts are then cleared so the next request sends a real
        // code.
        server.users.sends["13800000001"] = 2
        screen.click(R.id.tv_get_verify_code)
        idle()
        screen.shown<com.talbera.basic.dialog.ImageVerifyCodeDialog>().dismiss()
        server.users.sends.clear()
        screen.click(R.id.tv_get_verify_code)
        account.setText("friend@example.com")
        // A wrong code must show the inline error tip rather than transfer anything.
        code.setText("1")
        screen.click(R.id.tv_confirm)
        assertEquals(View.VISIBLE, screen.window.decorView.findViewById<View>(R.id.verification_error_tip).visibility)
        code.setText(server.users.codes["13800000001"])
        screen.click(R.id.tv_confirm)
        // Phone 102 is already shared to 10002, so only 101 moves: its owner becomes 10002, 102
        // stays with 10001, and the history lists one success and one failure.
        assertEquals("Some cloud phones were not transferred", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(10002L, 10001L), server.devices.phones.take(2).map { it.userId })
        val history = follow(screen).window.decorView.findViewById<RecyclerView>(R.id.rv_list)
        assertEquals(listOf("Transferred", "Transfer failed"), (0..1).map { history.row(it).findViewById<android.widget.TextView>(R.id.tv_transfer_status).text.toString() })
    }

    private companion object {
        const val HOUR = 3_600_000L
    }
}
