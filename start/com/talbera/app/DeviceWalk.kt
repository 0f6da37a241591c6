package com.talbera.app

import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.talbera.device.fragment.DeviceFragment
import com.talbera.device.fragment.PadListFragment

/** What the device-area walks add to [Walk]: popups and dialogs, which are windows of their own. */
abstract class DeviceWalk(prefix: String, step: Long = 500) : Walk(prefix, step) {
    /** A signed-in start with no home advert or reminders over the device tab. */
    protected fun quietMain(): FragmentActivity {
        signIn()
        server.adverts.remove("homePage")
        server.expiringProxyIps.clear()
        server.messages.clear()
        return main(launch())
    }

    /** A quiet start, on to the device tab's list view. */
    protected fun listMain(): Pair<FragmentActivity, DeviceFragment> {
        val main = quietMain()
        idle(3000)
        val tab = main.supportFragmentManager.fragments.filterIsInstance<DeviceFragment>().single()
        popup(tab.mBinding.rlDisplayMode, R.id.tv_list)
        return main to tab
    }

    /** The newest dialog of [activity]. */
    protected fun dialog(activity: FragmentActivity) = activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().last()

    /** Opens the manage panel of the list's phone [row]. */
    protected fun panel(main: FragmentActivity, tab: DeviceFragment, row: Int = 0): DialogFragment {
        tab.childFragmentManager.fragments.filterIsInstance<PadListFragment>().single().mBinding.rvList
            .findViewHolderForAdapterPosition(row)!!.itemView.findViewById<View>(R.id.iv_manage).performClick()
        idle(1000)
        return dialog(main)
    }

    /** The newest window that is not the activity's own: a popup or a dialog. */
    @Suppress("UNCHECKED_CAST")
    protected fun topWindow(): View {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        return (global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>).last()
    }

    protected fun popup(anchor: View, itemId: Int) {
        anchor.performClick()
        idle(100)
        topWindow().findViewById<View>(itemId).performClick()
        idle(1500)
    }

}
