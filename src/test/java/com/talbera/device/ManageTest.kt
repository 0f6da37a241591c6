/*
 * Drives the management functions for user 10001 from the main screen in list view: the per-phone
 * panel, and the side-menu entries that open a phone picker and then a batch screen. Most tests
 * check the server's recorded state (devices.phones, groups, manage.params, manage.apps,
 * galleryCleared) or the latest toast as well as the UI. Screens started by a tap are taken from
 * the started-intent queue and built with controller() or Robolectric.buildActivity. Confirmation
 * dialogs are found as the single CommonDialog of the activity that shows them. Afterwards
 * GlobalData.needRefreshDevice is cleared, because GlobalData lives across tests.
 */
package com.talbera.device

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.talbera.app.AppTestBase
import com.talbera.app.activity.MainActivity
import com.talbera.basic.bean.ConfigBean
import com.talbera.basic.dialog.ModifyNameDialog
import com.talbera.basic.global.GlobalData
import com.talbera.bizlibrary.dialog.CommonDialog
import com.talbera.device.activity.BatchAppManageActivity
import com.talbera.device.activity.GroupManageActivity
import com.talbera.device.activity.InsFunctionSelectActivity
import com.talbera.device.activity.InsReplaceActivity
import com.talbera.device.activity.NewParamsActivity
import com.talbera.device.dialog.BatchReNameDialog
import com.talbera.device.dialog.DevManageDialog
import com.talbera.device.fragment.DeviceFragment
import com.talbera.device.fragment.PadListFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.devices
import standin.manage

/** Managing user 10001's Phone 01-07 (03 offline, 04 in maintenance, 05 banned) from the device tab's list view. */
@RunWith(RobolectricTestRunner::class)
class ManageTest : AppTestBase() {
    private lateinit var main: ActivityController<MainActivity>
    private lateinit var tab: DeviceFragment

    @Before
    fun loggedIn() {
        logIn()
        main = quietMain(R.id.tv_list)
        tab = main.get().supportFragmentManager.fragments.filterIsInstance<DeviceFragment>().single()
    }

    @After
    fun end() {
        // GlobalData is shared across tests in the process, so the flag is reset here to keep it
        // from carrying into the next test.
        GlobalData.needRefreshDevice = false
    }

    /**
     * Looks in the activity's own fragments, where dialogs such as DevManageDialog are shown, and
     * requires exactly one of type T.
     */
    private inline fun <reified T : Fragment> shown() = main.get().supportFragmentManager.fragments.filterIsInstance<T>().single()

    private fun RecyclerView.row(position: Int): View = findViewHolderForAdapterPosition(position)!!.itemView

    /** Opens the manage panel of the list's [row] and taps its function [tile]. */
    private fun runFunction(row: Int, tile: Int) {
        Thread.sleep(500) // a tap within 500 ms of the last one on the same view is dropped
        // The list page is looked up again on each call instead of being cached.
        val list = tab.childFragmentManager.fragments.filterIsInstance<PadListFragment>().single().mBinding.rvList
        list.row(row).findViewById<View>(R.id.iv_manage).performClick()
        idle(2)
        // tile indexes the panel's function grid; as these tests use it, 0 renames, 1 reboots, 2
        // resets, 3 clears the gallery and 5 opens the replace screen.
        shown<DevManageDialog>().binding.rvFunction.row(tile).performClick()
        idle(2)
    }

    private fun names() = tab.instanceList.map { it.instanceName }

    /** Opens the side menu's [entry] and, in the phone picker it starts, checks the groups [groups]. */
    private fun pick(entry: Int, vararg groups: Int): ActivityController<InsFunctionSelectActivity> {
        main.get().findViewById<View>(entry).performClick()
        // The picker is built from the intent the side-menu entry started.
        val picker = controller(InsFunctionSelectActivity::class.java, shadowOf(main.get()).nextStartedActivity)
        idle()
        val list = picker.get().findViewById<ExpandableListView>(R.id.elv_list_view)
        // A view is built for each given group position and its group checkbox is tapped; as the
        // tests use them, 0 is Work and 1 is Games.
        groups.forEach { list.adapter.getView(it, null, list).findViewById<View>(R.id.cb_group).apply { performClick() } }
        idle()
        return picker
    }

    @Test
    fun rebootsAGroupFromTheSideMenu() {
        val picker = pick(R.id.rl_item_side_restart, 1)
        // Games holds Phone 03, 04 and 06, hence 3.
        assertEquals("3 cloud phones chosen", picker.get().findViewById<TextView>(R.id.tv_select_count).text)
        picker.get().findViewById<View>(R.id.tv_submit).performClick()
        idle(2)
        picker.get().supportFragmentManager.fragments.filterIsInstance<CommonDialog>().single().binding.tvConfirm.performClick()
        idle()
        // The batch is refused because Phone 03 is offline, and the picker stays open.
        assertEquals("Phone 03 is not online", ShadowToast.getTextOfLatestToast())
        Thread.sleep(500) // a second tap on the same entry within 500 ms is dropped
        // Work holds Phone 01 and 02, both online, so this reboot goes through and the picker
        // finishes.
        pick(R.id.rl_item_side_restart, 0).get().apply {
            findViewById<View>(R.id.tv_submit).performClick()
            idle(2)
            supportFragmentManager.fragments.filterIsInstance<CommonDialog>().single().binding.tvConfirm.performClick()
            idle()
            assertTrue(isFinishing)
        }
        // Only the two Work phones were rebooted, and both now show status -1 on the server.
        assertEquals(listOf(-1, -1), server.devices.phones.take(2).map { it.status })
        picker.destroy()
    }

    @Test
    fun createsMovesIntoAndDeletesGroups() {
        main.get().findViewById<View>(R.id.rl_item_side_group_manage).performClick()
        val groups = controller(GroupManageActivity::class.java, shadowOf(main.get()).nextStartedActivity)
        idle()
        val binding = groups.get().findViewById<ExpandableListView>(R.id.elv_group)
        groups.get().findViewById<View>(R.id.tv_create).performClick()
        idle(2)
        val name = groups.get().supportFragmentManager.fragments.filterIsInstance<ModifyNameDialog>().single().binding
        name.etName.setText("Work")
        name.tvOk.performClick()
        idle()
        // A name that already exists is refused with a toast, and the dialog stays open for
        // another try.
        assertEquals("There is a group of that name", ShadowToast.getTextOfLatestToast())
        name.etName.setText("Travel")
        name.tvOk.performClick()
        idle()
        // The new group is added after Work and Games.
        assertEquals(listOf("Work", "Games", "Travel"), server.devices.groups.map { it.name })
        binding.expandGroup(0)
        idle()
        // Child 1 of group 0 is Phone 02, the second phone in Work.
        binding.expandableListAdapter.getChildView(0, 1, false, null, binding).performClick()
        groups.get().findViewById<View>(R.id.tv_move).performClick()
        idle(2)
        val move = ShadowDialog.getLatestDialog() as AlertDialog
        val targets = move.findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as RecyclerView
        // Row 2 is the third group, Travel; the check below expects Phone 02's groupId to become
        // 3.
        targets.row(2).findViewById<View>(R.id.ll_group).performClick()
        move.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(3L, server.devices.phones[1].groupId)
        // Deleting Games moves its three phones to groupId 0 instead of deleting them.
        binding.expandableListAdapter.getGroupView(1, false, null, binding).findViewById<View>(R.id.tv_delete).performClick()
        idle(2)
        groups.get().supportFragmentManager.fragments.filterIsInstance<CommonDialog>().single().binding.tvConfirm.performClick()
        idle()
        assertEquals(listOf(0L, 0L, 0L), server.devices.phones.filter { it.name in listOf("Phone 03", "Phone 04", "Phone 06") }.map { it.groupId })
        groups.destroy()
    }

    @Test
    fun givesAGroupNewParams() {
        // Group 0, Work, is picked, so Phone 02 (phones[1]) is one of the phones that get new
        // parameters.
        val picker = pick(R.id.rl_item_side_new_info, 0).get()
        picker.findViewById<View>(R.id.tv_submit).performClick()
        val params = Robolectric.buildActivity(NewParamsActivity::class.java, shadowOf(picker).nextStartedActivity).setup()
        idle()
        // A copy of the parameters is taken before submitting, so it can be compared with the
        // values after the change.
        val before = server.manage.params.getValue(server.devices.phones[1].instanceId).toMap()
        assertTrue(params.get().findViewById<TextView>(R.id.tv_current).text.startsWith("Now: Samsung Galaxy S23 Ultra"))
        // Row 2 of the brand list leads to Google Pixel 7a below; after cb_imei is tapped, the
        // IMEI is expected to stay the same while androidId changes.
        params.get().findViewById<RecyclerView>(R.id.rv_brand).row(2).performClick()
        params.get().findViewById<View>(R.id.cb_imei).performClick()
        params.get().findViewById<View>(R.id.tv_submit).performClick()
        idle(2)
        params.get().supportFragmentManager.fragments.filterIsInstance<CommonDialog>().single().binding.tvConfirm.performClick()
        idle()
        val after = server.manage.params.getValue(server.devices.phones[1].instanceId)
        assertEquals(listOf("Google", "Pixel 7a", before["imei"]), listOf(after["brandName"], after["modelName"], after["imei"]))
        assertTrue(before["androidId"] != after["androidId"] && params.get().isFinishing)
        params.destroy()
    }

    @Test
    fun replacesAPhoneWithAnotherAndroid() {
        // Three OS choices are set in shared state, so row 2 is Android 13; the list is emptied at
        // the end so it does not carry into other tests.
        GlobalData.configOsList = listOf(ConfigBean("Android 10", "10"), ConfigBean("Android 12", "12"), ConfigBean("Android 13", "13"))
        runFunction(0, 5)
        val replace = controller(InsReplaceActivity::class.java, shadowOf(main.get()).nextStartedActivity)
        idle(2)
        replace.get().findViewById<RecyclerView>(R.id.rv_os).row(2).performClick()
        replace.get().findViewById<View>(R.id.tv_submit).performClick()
        idle(2)
        replace.get().supportFragmentManager.fragments.filterIsInstance<CommonDialog>().single().binding.tvConfirm.performClick()
        idle()
        assertEquals("The cloud phone is being replaced", ShadowToast.getTextOfLatestToast())
        // The replacement is recorded on Phone 01 as OS version 13.
        assertEquals("13", server.devices.phones[0].osVersion)
        replace.destroy()
        GlobalData.configOsList = emptyList()
    }

    @Test
    fun installsAndStartsAnAppOnAGroup() {
        val picker = pick(R.id.rl_item_side_app_manage, 0).get()
        picker.findViewById<View>(R.id.tv_submit).performClick()
        val apps = Robolectric.buildActivity(BatchAppManageActivity::class.java, shadowOf(picker).nextStartedActivity).setup().get()
        idle()
        val list = apps.findViewById<RecyclerView>(R.id.rv_app)
        // Each run picks a mode, a row and submit, then confirms only if a CommonDialog has
        // appeared; the 500 ms sleep keeps repeated taps on the same views from being dropped.
        fun run(mode: Int, row: Int) {
            Thread.sleep(500)
            apps.findViewById<View>(mode).performClick()
            idle(1)
            list.row(row).performClick()
            apps.findViewById<View>(R.id.tv_submit).performClick()
            idle(2)
            apps.supportFragmentManager.fragments.filterIsInstance<CommonDialog>().lastOrNull()?.binding?.tvConfirm?.performClick()
            idle()
        }
        run(R.id.rb_install, 3)
        run(R.id.rb_start, 3)
        // Group 0 is Phone 01 and 02, and each must map the package to true on the server.
        val (one, two) = server.devices.phones.take(2).map { server.manage.apps.getValue(it.instanceId) }
        assertEquals(listOf(true, true), listOf(one["com.tencent.mm"], two["com.tencent.mm"]))
        run(R.id.rb_uninstall, 0) // a system app: not chosen
        // The refused uninstall leaves all 4 apps in the list.
        assertEquals(4, list.adapter!!.itemCount)
        run(R.id.rb_uninstall, 3)
        // Uninstalling row 3 removes it from the list, leaving 3.
        assertEquals(3, list.adapter!!.itemCount)
    }

    @Test
    fun picksAtMost500Phones() {
        // 500 more phones push the picked group above the limit the picker enforces.
        repeat(500) { server.devices.add(10001, "Extra $it", 1) }
        val picker = pick(R.id.rl_item_side_restart, 0)
        idle(60) // the group's 11 pages
        // The picker stops choosing at 500 and shows the limit as a toast.
        assertEquals("You can choose at most 500 cloud phones", ShadowToast.getTextOfLatestToast())
        assertEquals("500 cloud phones chosen", picker.get().findViewById<TextView>(R.id.tv_select_count).text)
        picker.destroy()
    }

    @Test
    fun renamesAGroupInASeries() {
        val picker = pick(R.id.rl_item_side_rename_mode, 0).get()
        picker.findViewById<View>(R.id.tv_submit).performClick()
        idle(2)
        val dialog = picker.supportFragmentManager.fragments.filterIsInstance<BatchReNameDialog>().single().binding
        dialog.editContent.setText("Desk")
        dialog.etStartSerialCount.setText("9")
        dialog.ivEndSerialAdd.performClick()
        dialog.tvOk.performClick()
        idle()
        // The new names join the prefix with a four-digit serial, applied to Phone 01 and 02 in
        // order.
        assertEquals(listOf("Desk0002", "Desk0003"), server.devices.phones.take(2).map { it.name })
    }

    @Test
    fun renamesAPhoneFromItsPanel() {
        runFunction(0, 0)
        val dialog = shown<ModifyNameDialog>()
        assertEquals("Phone 01", dialog.binding.etName.text.toString())
        // A name made only of spaces is refused with a toast.
        dialog.binding.etName.setText("  ")
        dialog.binding.tvOk.performClick()
        assertEquals("The name can't be empty", ShadowToast.getTextOfLatestToast())
        dialog.binding.etName.setText("A name far longer than sixteen")
        // Input is cut to 16 characters as it is set.
        assertEquals(16, dialog.binding.etName.text.length)
        dialog.binding.etName.setText("Office")
        dialog.binding.tvOk.performClick()
        idle()
        assertEquals("Office", names().first())
    }

    @Test
    fun rebootsAfterConfirmingAndComesBack() {
        // With busyMillis at 500, the 600 ms real sleep below is long enough for Phone 01 to
        // report status 1 again.
        server.manage.busyMillis = 500
        runFunction(0, 1)
        shown<CommonDialog>().binding.tvConfirm.performClick()
        idle()
        assertEquals("The cloud phone is rebooting", ShadowToast.getTextOfLatestToast())
        // Right after the request, the tab marks the phone offline in its own list.
        assertEquals(1, tab.instanceList.first().offlineMark)
        Thread.sleep(600)
        assertEquals(1, server.devices.phones.first().status)
    }

    @Test
    fun resetsAndClearsOnlyAfterConfirming() {
        runFunction(1, 2)
        shown<CommonDialog>().binding.tvCancel.performClick()
        idle()
        // Cancelling leaves Phone 02 at status 1 on the server.
        assertEquals(1, server.devices.phones[1].status)
        runFunction(1, 2)
        shown<CommonDialog>().binding.tvConfirm.performClick()
        idle()
        // Confirming marks Phone 02 as in maintenance in the tab.
        assertEquals(1, tab.instanceList[1].maintainMark)
        assertEquals("The cloud phone is being reset", ShadowToast.getTextOfLatestToast())
        runFunction(0, 3)
        shown<CommonDialog>().binding.tvConfirm.performClick()
        idle()
        // Tile 3 on Phone 01 records its instance id as gallery-cleared on the server.
        assertTrue(server.devices.phones[0].instanceId in server.manage.galleryCleared)
    }
}
