package com.talbera.app

import android.view.View
import androidx.work.Configuration
import androidx.work.WorkManager
import com.talbera.device.activity.PlayerActivity
import com.talbera.device.fragment.DeviceFragment
import com.talbera.device.fragment.PadGridFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.devices
import standin.signalling

/**
 * Playing a cloud phone from the device tab's grid, from the app's launcher, against the API and
 * stream-service stand-ins: connecting, the stream view at its first frame, the menu, and the
 * dialog when another client takes the phone. Saves target/screens/player-*.png.
 * Run: mvn -q test -Dtest=StartPlayer -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi") // the 1080 x 1920 of the pictures
class StartPlayer : DeviceWalk("player") {
    @Test
    fun player() {
        if (!WorkManager.isInitialized()) WorkManager.initialize(RuntimeEnvironment.getApplication(), Configuration.Builder().build())
        val main = quietMain()
        idle(3000)
        val tab = main.supportFragmentManager.fragments.filterIsInstance<DeviceFragment>().single()
        popup(tab.mBinding.rlDisplayMode, R.id.tv_16_grid)
        val grid = tab.childFragmentManager.fragments.filterIsInstance<PadGridFragment>().single().mBinding.rvList
        grid.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.v_click_view).performClick()
        val player = start(shadowOf(main).nextStartedActivity) as PlayerActivity
        idle(100)
        save("mobile-data-tip", player.window.decorView)
        player.viewBinding.layoutNetworkTip.tvConnect.performClick()
        idle(100)
        save("connecting", player.window.decorView)
        idle(3000)
        save("first-frame", player.window.decorView)
        player.viewBinding.tvMoreTop.performClick()
        idle(1000)
        save("menu", topWindow())
        player.playerMenuDialog?.dismiss()
        server.signalling.push(server.devices.phones[0].instanceId, "onError", "errCode" to 10100, "errorMsg" to "another client")
        idle(1000)
        save("taken-over", topWindow())
        println("stream service received: ${server.signalling.received.map { it.getString("cmdCode") }.distinct()}")
    }
}
