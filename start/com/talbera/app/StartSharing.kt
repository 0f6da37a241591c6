package com.talbera.app

import android.view.View
import android.widget.EditText
import android.widget.ExpandableListView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.talbera.basic.bean.GroupBean
import com.talbera.device.fragment.DeviceFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.addFriend
import standin.devices
import standin.sharing
import standin.users

/**
 * Sharing and transferring from a logged-in start against the API stand-in: a phone shared to an
 * account and another as a share code from their manage panels, the share records, details, share
 * codes, accepting a code, and from the side menu (its header the user's name and ID) a transfer of a
 * phone in no group, picked in the default group, with its history. Saves
 * target/screens/sharing-*.png.
 * Run: mvn -q test -Dtest=StartSharing -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class StartSharing : DeviceWalk("sharing") {
    private fun saveDialog(name: String, a: FragmentActivity) = save(name, dialog(a).dialog!!.window!!.decorView)
    private fun FragmentActivity.tap(id: Int) = Thread.sleep(500).also { findViewById<View>(id).performClick(); idle(1500) }
    private fun next(from: FragmentActivity) = start(shadowOf(from).nextStartedActivity).also { idle(1500) }

    /** Shares the list's phone [row] from its panel: to [account], or as a share code when it is null; saves the steps. */
    private fun share(main: FragmentActivity, tab: DeviceFragment, row: Int, account: String?) {
        Thread.sleep(500)
        panel(main, tab, row).requireView().findViewById<RecyclerView>(R.id.rv_function).findViewHolderForAdapterPosition(8)!!.itemView.performClick()
        val create = next(main)
        if (account == null) create.findViewById<View>(R.id.rb_code).performClick() else create.findViewById<EditText>(R.id.et_account).setText(account)
        save("create-${row + 1}", create.window.decorView)
        create.tap(R.id.tv_share)
        dialog(create).requireView().findViewById<EditText>(R.id.et_duration).setText("2")
        saveDialog("time-${row + 1}", create)
        dialog(create).requireView().findViewById<View>(R.id.tv_confirm).performClick()
        idle(1500)
        saveDialog("result-${row + 1}", create)
    }

    @Test
    fun sharing() {
        server.addFriend()
        val (main, tab) = listMain()
        share(main, tab, 0, "friend@example.com")
        share(main, tab, 1, null)
        val create = controllers.last().get() as FragmentActivity
        create.tap(R.id.tv_records)
        val records = next(create)
        save("records", records.window.decorView)
        records.findViewById<EditText>(R.id.et_share_code).setText(server.sharing.shares.first { it.code != null }.code)
        records.tap(R.id.tv_accept)
        saveDialog("accept", records)
        create.tap(R.id.tv_codes)
        val codes = next(create)
        save("codes", codes.window.decorView)
        codes.findViewById<RecyclerView>(R.id.rv_list).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        save("code-details", next(codes).window.decorView)
        tab.mBinding.tvBatchOperation.performClick() // the side menu, its header loaded at the start
        idle(1500)
        screen(main, "side-menu")
        main.tap(R.id.rl_item_side_transfer)
        val select = next(main)
        val list = select.findViewById<ExpandableListView>(R.id.elv_list_view)
        val default = (0 until list.expandableListAdapter.groupCount).first { (list.expandableListAdapter.getGroup(it) as GroupBean).groupName == "Default" }
        list.performItemClick(list.adapter.getView(default, null, list), default, 0) // Phone 05 and Phone 07, in no group
        idle(1500)
        list.expandableListAdapter.getChildView(default, 1, true, null, list).performClick()
        save("transfer-select", select.window.decorView)
        select.tap(R.id.tv_submit)
        val transfer = next(select)
        transfer.tap(R.id.tv_get_verify_code)
        transfer.findViewById<EditText>(R.id.et_account_number).setText("friend@example.com")
        transfer.findViewById<EditText>(R.id.act_verify_code).setText(server.users.codes.values.last())
        save("transfer", transfer.window.decorView)
        transfer.tap(R.id.tv_confirm)
        println("phone 07 now belongs to ${server.devices.phones[6].userId}")
        save("transfer-history", next(transfer).window.decorView)
    }
}
