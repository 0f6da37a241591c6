package com.talbera.app

import android.view.View
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.talbera.device.fragment.DeviceFragment
import com.talbera.device.fragment.PadListFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Managing a cloud phone from the device tab's list, from the app's launcher, against the API
 * stand-in: the manage panel, renaming, and a reboot after its confirmation. Saves a picture of
 * each to target/screens/manage-*.png.
 * Run: mvn -q test -Dtest=StartManage -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi") // the 1080 x 1920 of the pictures
class StartManage : DeviceWalk("manage") {
    private fun dialog(main: FragmentActivity) = main.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().last()

    /** Opens the manage panel of the list's first phone and saves it as [name], then taps its tile [tile]. */
    private fun panel(main: FragmentActivity, tab: DeviceFragment, name: String, tile: Int) {
        val list = tab.childFragmentManager.fragments.filterIsInstance<PadListFragment>().single().mBinding.rvList
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.iv_manage).performClick()
        idle(1000)
        val panel = dialog(main)
        save(name, panel.dialog!!.window!!.decorView)
        panel.requireView().findViewById<RecyclerView>(R.id.rv_function).findViewHolderForAdapterPosition(tile)!!.itemView.performClick()
        idle(1000)
    }

    @Test
    fun manage() {
        val main = quietMain()
        idle(3000)
        val tab = main.supportFragmentManager.fragments.filterIsInstance<DeviceFragment>().single()
        popup(tab.mBinding.rlDisplayMode, R.id.tv_list)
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
}
