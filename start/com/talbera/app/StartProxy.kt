package com.talbera.app

import android.view.View
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.talbera.bizlibrary.utils.LiveDataBus
import com.talbera.device.fragment.DeviceFragment
import com.talbera.device.fragment.PadListFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.proxies
import standin.task
import java.net.ServerSocket

/**
 * Proxy IPs from the app's launcher against the API stand-in: Phone 01's manage panel, its proxy
 * tile (details, a connection check, unbinding), the task list and a task's failures; then the
 * proxy list from the side menu, its filter, manage mode
 * with a connection check, and adding a proxy on this machine. Saves target/screens/proxy-*.png.
 * Run: mvn -q test -Dtest=StartProxy -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi") // the 1080 x 1920 of the pictures
class StartProxy : DeviceWalk("proxy") {
    private fun dialog(activity: FragmentActivity) = activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().last()

    private fun next(from: FragmentActivity) = start(shadowOf(from).nextStartedActivity)

    @Test
    fun proxy() {
        server.task(10001, "bind", 3, mapOf("Phone 03" to "The phone is offline", "Phone 04" to "The phone is in maintenance"))
        val main = quietMain()
        idle(3000)
        val tab = main.supportFragmentManager.fragments.filterIsInstance<DeviceFragment>().single()
        popup(tab.mBinding.rlDisplayMode, R.id.tv_list)
        val list = tab.childFragmentManager.fragments.filterIsInstance<PadListFragment>().single().mBinding.rvList
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.iv_manage).performClick()
        idle(1000)
        val panel = dialog(main)
        save("panel", panel.dialog!!.window!!.decorView)
        panel.requireView().findViewById<RecyclerView>(R.id.rv_function).findViewHolderForAdapterPosition(7)!!.itemView.performClick()
        idle(1000)
        val details = next(main)
        idle(1500)
        details.findViewById<View>(R.id.ll_detect).performClick()
        idle(1500)
        save("details-checked", details.window.decorView)
        details.findViewById<View>(R.id.tv_unbind).performClick()
        idle(1500)
        val tasks = next(details)
        idle(1500)
        save("tasks", tasks.window.decorView)
        tasks.findViewById<RecyclerView>(R.id.rv_list).getChildAt(1).findViewById<View>(R.id.tv_task_details).performClick()
        idle(1000)
        save("task-failures", dialog(tasks).dialog!!.window!!.decorView)

        LiveDataBus.get().with("menu_side_open").postValue(true)
        idle(500)
        main.findViewById<View>(R.id.rl_item_side_proxy_ip).performClick()
        val proxies = next(main)
        idle(1500)
        save("list", proxies.window.decorView)
        proxies.findViewById<View>(R.id.tv_filtrate).performClick()
        idle(1000)
        save("filter", dialog(proxies).dialog!!.window!!.decorView)
        dialog(proxies).dismiss()
        idle(500)
        proxies.findViewById<View>(R.id.tv_ip_add).performClick()
        val add = next(proxies)
        idle(1000)
        val listening = ServerSocket(0)
        add.findViewById<EditText>(R.id.et_host).setText("127.0.0.1")
        add.findViewById<EditText>(R.id.et_port).setText("${listening.localPort}")
        add.findViewById<EditText>(R.id.et_name).setText("This machine")
        add.findViewById<View>(R.id.ll_detect).performClick()
        idle(1500)
        save("add-checked", add.window.decorView)
        add.findViewById<View>(R.id.tv_save).performClick()
        idle(1500)
        controllers.last().pause().stop().destroy()
        controllers.first { it.get() === proxies }.resume()
        idle(1500)
        proxies.findViewById<View>(R.id.tv_manage).performClick()
        idle(300)
        proxies.findViewById<View>(R.id.ll_all_check).performClick()
        idle(500)
        proxies.findViewById<View>(R.id.ll_detect).performClick()
        idle(2000)
        save("manage-checked", proxies.window.decorView)
        listening.close()
        println("proxies: ${server.proxies.proxies.map { "${it.host}:${it.port} ${it.proxyName}" }}")
    }
}
