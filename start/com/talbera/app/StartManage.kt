package com.talbera.app

import android.view.View
import android.widget.EditText
import android.widget.ExpandableListView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.talbera.device.fragment.DeviceFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.devices

/**
 * Managing cloud phones from the app's launcher, against the API stand-in: from the device tab's
 * list the manage panel, renaming, and a reboot after its confirmation (manage); from the side menu
 * the batch picker, batch reboot and rename, new params, app management, groups, and the
 * replacement of a phone (batchAndGroups). Saves a picture of
 * each to target/screens/manage-*.png.
 * Run: mvn -q test -Dtest=StartManage -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi") // the 1080 x 1920 of the pictures
class StartManage : DeviceWalk("manage") {
    /** Opens the manage panel of the list's first phone and saves it as [name], then taps its tile [tile]. */
    private fun panel(main: FragmentActivity, tab: DeviceFragment, name: String, tile: Int) {
        val panel = panel(main, tab)
        save(name, panel.dialog!!.window!!.decorView)
        panel.requireView().findViewById<RecyclerView>(R.id.rv_function).findViewHolderForAdapterPosition(tile)!!.itemView.performClick()
        idle(1000)
    }

    @Test
    fun manage() {
        val (main, tab) = listMain()
        panel(main, tab, "panel", 0)
        val rename = dialog(main)
        rename.requireView().findViewById<EditText>(R.id.et_name).setText("Office")
        save("rename", rename.dialog!!.window!!.decorView)
        rename.requireView().findViewById<View>(R.id.tv_ok).performClick()
        idle(2000)
        save("renamed", main.window.decorView)
        Thread.sleep(500) // a second tap on the same icon within 500 ms is dropped
        panel(main, tab, "panel-again", 1)
        val confirm = dialog(main)
        save("reboot-confirm", confirm.dialog!!.window!!.decorView)
        confirm.requireView().findViewById<View>(R.id.tv_confirm).performClick()
        idle(2000)
        save("rebooting", main.window.decorView)
        println("phones: ${tab.instanceList.map { "${it.instanceName} offline=${it.offlineMark}" }}")
    }

    /** Opens the side menu's [entry] and checks the picker's group [group]; with [submit], taps the function and returns the screen it opens. */
    private fun pick(main: FragmentActivity, entry: Int, group: Int, name: String, submit: Boolean = false): FragmentActivity {
        Thread.sleep(500)
        main.findViewById<View>(entry).performClick()
        val picker = start(shadowOf(main).nextStartedActivity)
        idle(1500)
        val list = picker.findViewById<ExpandableListView>(R.id.elv_list_view)
        list.adapter.getView(group, null, list).findViewById<View>(R.id.cb_group).performClick()
        idle(1500)
        save(name, picker.window.decorView)
        if (!submit) return picker
        picker.findViewById<View>(R.id.tv_submit).performClick()
        idle(1000)
        return start(shadowOf(picker).nextStartedActivity).also { idle(1500) }
    }

    @Test
    fun batchAndGroups() {
        val (main, tab) = listMain()
        val reboot = pick(main, R.id.rl_item_side_restart, 0, "batch-reboot")
        reboot.findViewById<View>(R.id.tv_submit).performClick()
        idle(1000)
        save("batch-reboot-confirm", dialog(reboot).dialog!!.window!!.decorView)
        val rename = pick(main, R.id.rl_item_side_rename_mode, 1, "batch-rename-pick")
        rename.findViewById<View>(R.id.tv_submit).performClick()
        idle(1000)
        dialog(rename).requireView().findViewById<EditText>(R.id.edit_content).setText("Desk")
        save("batch-rename", dialog(rename).dialog!!.window!!.decorView)
        dialog(rename).requireView().findViewById<View>(R.id.tv_ok).performClick()
        idle(2000)
        save("new-params", pick(main, R.id.rl_item_side_new_info, 0, "new-params-pick", true).window.decorView)
        save("apps", pick(main, R.id.rl_item_side_app_manage, 0, "apps-pick", true).window.decorView)
        Thread.sleep(500)
        main.findViewById<View>(R.id.rl_item_side_group_manage).performClick()
        val groups = start(shadowOf(main).nextStartedActivity)
        idle(1500)
        groups.findViewById<ExpandableListView>(R.id.elv_group).expandGroup(1)
        idle(1500)
        save("groups", groups.window.decorView)
        Thread.sleep(500)
        panel(main, tab, "panel-replace", 5)
        save("replace", start(shadowOf(main).nextStartedActivity).window.decorView)
        println("phones: ${server.devices.phones.map { "${it.name} group=${it.groupId} status=${it.status}" }}")
    }
}
