package com.talbera.app

import android.view.View
import android.widget.EditText
import android.widget.ExpandableListView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.talbera.basic.bean.GroupBean
import androidx.work.Configuration
import androidx.work.WorkManager
import com.talbera.bizlibrary.dialog.CommonDialog
import com.talbera.device.activity.InsFunctionSelectActivity
import com.talbera.device.activity.PlayerActivity
import com.talbera.device.fragment.DeviceFragment
import com.talbera.device.fragment.PadListFragment
import com.talbera.user.fragment.MeFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.addFriend
import standin.devices
import standin.sharing
import standin.signalling
import standin.users

/**
 * Sharing and transferring from a logged-in start against the API stand-in: a phone shared to an
 * account and another as a share code from their manage panels, the share records, details, share
 * codes, accepting a code, and from the side menu (its header the user's name and ID) a transfer of a
 * phone in no group, picked in the default group, with its history; then the phone shared to a second
 * account, in that account's device list and played by it. Saves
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

    /** The phone shared to a second account: its owner signs out, that account signs in, finds it in its device list with the share's countdown, and plays it. */
    @Test
    fun sharedToASecondAccount() {
        if (!WorkManager.isInitialized()) WorkManager.initialize(RuntimeEnvironment.getApplication(), Configuration.Builder().build())
        server.addFriend()
        val (main, tab) = listMain()
        share(main, tab, 0, "friend@example.com")
        tab(main, 2)
        main.supportFragmentManager.fragments.filterIsInstance<MeFragment>().single().mBinding.tvLogout.performClick()
        idle(1500)
        main.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.filterIsInstance<CommonDialog>().last().binding.tvConfirm.performClick()
        idle(1500)
        val login = start(generateSequence { shadowOf(main).nextStartedActivity }.last { it.component?.className?.endsWith("LoginActivity") == true })
        idle(1500)
        login.tap(R.id.fl_check_box)
        login.findViewById<EditText>(R.id.act_username).setText("13800000002")
        login.findViewById<EditText>(R.id.et_password).setText("friend1234")
        login.tap(R.id.tv_login_of_password)
        val friend = start(generateSequence { shadowOf(login).nextStartedActivity }.last { it.component?.className?.endsWith("MainActivity") == true })
        idle(3000)
        val friendTab = friend.supportFragmentManager.fragments.filterIsInstance<DeviceFragment>().single()
        popup(friendTab.mBinding.rlDisplayMode, R.id.tv_list)
        save("friend-list", friend.window.decorView)
        println("friend's phones: ${friendTab.instanceList.map { "${it.instanceName} (insShareStatus ${it.insShareStatus})" }}")
        Thread.sleep(500)
        friendTab.childFragmentManager.fragments.filterIsInstance<PadListFragment>().single().mBinding.rvList
            .findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val player = start(shadowOf(friend).nextStartedActivity) as PlayerActivity
        idle(100)
        player.viewBinding.layoutNetworkTip.tvConnect.performClick()
        idle(3000)
        save("friend-playing", player.window.decorView)
        println("stream service received: ${server.signalling.received.map { it.getString("cmdCode") }.distinct()}")
    }
}
