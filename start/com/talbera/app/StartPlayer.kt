package com.talbera.app

import android.view.View
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Configuration
import androidx.work.WorkManager
import com.talbera.device.activity.PlayerActivity
import com.talbera.device.fragment.DeviceFragment
import com.talbera.device.fragment.PadGridFragment
import com.talbera.libutil.commonutil.MMKVUtil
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
 * stream-service stand-ins: connecting, the stream view at its first frame and 15 s later, the menu, SD clarity, the
 * clipboard, the phone switcher, the line switch with each line's delay, the power tip, the phone asking for the microphone
 * switched off and the instance permissions from that dialog, and the dialog when another client takes the phone.
 * Saves target/screens/player-*.png.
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
        MMKVUtil.encode("switch_permission_microphone10001", false) // the microphone switched off for all phones on an earlier run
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
        idle(15_000) // left alone: the stream keeps playing, with no timeout
        save("playing-15s", player.window.decorView)
        println("after 15 s: play state ${player.playSDKManager.playState}, stopStream sent: ${server.signalling.received.any { it.getString("cmdCode") == "stopStream" }}")
        player.viewBinding.tvMoreTop.performClick()
        idle(1000)
        save("menu", topWindow())
        val phone = server.devices.phones[0].instanceId
        menuRow(player, R.id.rv_list_definition, 2) // SD
        idle(1000)
        save("clarity-sd", player.window.decorView)
        player.viewBinding.tvMoreTop.performClick()
        idle(1000)
        menuRow(player, R.id.menu_list, 1) // clipboard
        idle(1000)
        val slot = (topWindow().findViewById<RecyclerView>(R.id.clip_recyview)).findViewHolderForAdapterPosition(0)!!.itemView
        slot.findViewById<EditText>(R.id.edit_text).setText("hello cloud")
        slot.findViewById<View>(R.id.send_data_btn).performClick()
        idle(1000)
        save("clipboard", topWindow())
        player.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().forEach { it.dismiss() }
        player.viewBinding.rlSwitchInstance.performClick()
        idle(2000)
        save("switch-phone", topWindow())
        player.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().forEach { it.dismiss() }
        player.viewBinding.llNetwork.performClick()
        idle(3000)
        save("line-switch", topWindow())
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss()
        server.signalling.push(phone, "permissionStatus", "status" to 1)
        idle(1000)
        save("power-tip", topWindow())
        player.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().forEach { it.dismiss() }
        server.signalling.push(phone, "startAV", "mode" to 1, "channel" to 1, "sampleRate" to 44100, "sampleWidth" to 16) // the phone asks for the microphone
        idle(1000)
        save("microphone-refused", topWindow())
        dialog(player).requireView().findViewById<View>(R.id.tv_confirm).performClick()
        start(shadowOf(player).nextStartedActivity).also { idle(1500) }.let { save("instance-permission", it.window.decorView) }
        controllers.last().pause().stop().destroy()
        println("stream service kept: clarity ${server.signalling.clarity[phone]}, clipboard ${server.signalling.clipboard[phone]}")
        server.signalling.push(phone, "onError", "errCode" to 10100, "errorMsg" to "another client")
        idle(1000)
        save("taken-over", topWindow())
        println("stream service received: ${server.signalling.received.map { it.getString("cmdCode") }.distinct()}")
    }

    /** Taps row [position] of the open menu's list [id]. */
    private fun menuRow(player: PlayerActivity, id: Int, position: Int) = player.playerMenuDialog!!.requireView().findViewById<RecyclerView>(id)
        .findViewHolderForAdapterPosition(position)!!.itemView.performClick()
}
