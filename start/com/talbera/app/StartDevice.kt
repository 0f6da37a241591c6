package com.talbera.app

import android.view.View
import androidx.fragment.app.DialogFragment
import com.talbera.device.fragment.DeviceFragment
import com.talbera.device.fragment.PadLargeFragment2
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.devices

/**
 * The device tab as a logged-in user meets it, from the app's launcher, against the API stand-in:
 * the large view with the trial page and a phone's live preview, the list and the 4, 9 and 16
 * grids, the filter, and claiming the trial; a resume after the access token expired. Saves a picture of each to target/screens/.
 * Run: mvn -q test -Dtest=StartDevice -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi") // the 1080 x 1920 of the pictures
class StartDevice : DeviceWalk("device") {
    @Test
    fun devices() {
        val main = quietMain()
        idle(3000)
        val tab = main.supportFragmentManager.fragments.filterIsInstance<DeviceFragment>().single()
        println("phones: ${tab.instanceList.map { it.instanceName }}")
        save("large-trial", main.window.decorView)
        val large = tab.childFragmentManager.fragments.filterIsInstance<PadLargeFragment2>().single()
        large.mBinding.vpPadList.viewPager.setCurrentItem(1, false)
        idle(6000) // the next round of previews
        save("large-preview", main.window.decorView)
        val binding = tab.mBinding
        for ((id, name) in listOf(R.id.tv_list to "list", R.id.tv_4_grid to "grid-4", R.id.tv_9_grid to "grid-9", R.id.tv_16_grid to "grid-16")) {
            popup(binding.rlDisplayMode, id)
            idle(6000)
            save(name, main.window.decorView)
        }
        binding.rlFilterLayout.performClick()
        idle(1000)
        val filter = main.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().last()
        filter.requireView().findViewById<View>(R.id.tv_offline).performClick()
        save("filter", filter.dialog!!.window!!.decorView)
        filter.requireView().findViewById<View>(R.id.tv_confirm).performClick()
        idle(2000)
        save("filtered-offline", main.window.decorView)
        binding.rlFilterLayout.performClick()
        idle(1000)
        main.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().last().requireView().findViewById<View>(R.id.tv_reset).performClick()
        idle(1000)
        popup(binding.rlDisplayMode, R.id.tv_large)
        idle(1000)
        tab.childFragmentManager.fragments.filterIsInstance<PadLargeFragment2>().single().requireView()
            .findViewById<View>(R.id.tv_receive).performClick()
        idle(3000)
        tab.childFragmentManager.fragments.filterIsInstance<PadLargeFragment2>().single().mBinding.vpPadList.viewPager
            .setCurrentItem(tab.instanceList.indexOfFirst { it.instanceName == "Trial phone" }, false)
        idle(6000)
        println("phones after the trial: ${tab.instanceList.map { it.instanceName }}, claimed: ${10001L in server.devices.trialClaimed}")
        save("trial-claimed", main.window.decorView)
    }

    /** Back to the app after its access token expired: each call of the resume that meets it refreshes it, and the user stays signed in. */
    @Test
    fun resumeAfterTheTokenExpired() {
        val main = quietMain()
        idle(3000)
        controllers.last().pause().stop()
        server.expireToken(10001)
        val tokens = server.tokens.size
        controllers.last().restart().resume()
        idle(3000)
        println("refreshes: ${server.tokens.size - tokens}; screens started: ${generateSequence { shadowOf(main).nextStartedActivity }.map { it.component?.className ?: it.action }.toList()}")
        save("resumed", main.window.decorView)
        val tabs = main.findViewById<View>(R.id.tab_layout).findViewById<com.google.android.material.tabs.TabLayout>(R.id.tl_tab_bar)
        tabs.getTabAt(tabs.tabCount - 1)!!.select()
        idle(1500)
        save("resumed-me", main.window.decorView)
    }
}
