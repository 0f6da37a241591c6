package com.talbera.app

import android.view.View
import android.widget.EditText
import android.widget.ListView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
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
 * tile (details, a connection check, unbinding), the task list and a task's failures, then the tile
 * again binding a proxy to the phone; then the proxy list from the side menu, its filter, manage mode
 * with a connection check, adding a proxy on this machine, binding the chosen proxies to phones and
 * unbinding their phones. Saves target/screens/proxy-*.png.
 * Run: mvn -q test -Dtest=StartProxy -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi") // the 1080 x 1920 of the pictures
class StartProxy : DeviceWalk("proxy") {
    private fun next(from: FragmentActivity) = start(shadowOf(from).nextStartedActivity)

    /** Ticks [rows] of the bind screen's list, saves it as [name] and binds. */
    private fun bind(screen: FragmentActivity, name: String, vararg rows: Int) {
        idle(1500)
        screen.findViewById<ListView>(R.id.lv_list).run { rows.forEach { performItemClick(getChildAt(it), it, 0) } }
        save(name, screen.window.decorView)
        screen.findViewById<View>(R.id.tv_submit).performClick()
        idle(1500)
        next(screen)
        idle(1000)
        controllers.last().pause().stop().destroy() // the task list it opened
    }

    @Test
    fun proxy() {
        server.task(10001, "bind", 3, mapOf("Phone 03" to "The phone is offline", "Phone 04" to "The phone is in maintenance"))
        val (main, tab) = listMain()
        val panel = panel(main, tab)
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
        dialog(tasks).dismiss()
        controllers.last().pause().stop().destroy()
        controllers.first { it.get() === main }.pause().resume() // the device list reloads: Phone 01 has no proxy now
        idle(1500)
        panel(main, tab).requireView().findViewById<RecyclerView>(R.id.rv_function).findViewHolderForAdapterPosition(7)!!.itemView.performClick()
        idle(1000)
        bind(next(main), "bind-one", 1)

        sideMenu(main)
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
        proxies.findViewById<View>(R.id.tv_bind).performClick()
        bind(next(proxies), "bind-batch", 1, 2, 3)
        controllers.first { it.get() === proxies }.resume()
        idle(1500)
        proxies.findViewById<View>(R.id.tv_unbind).performClick()
        val unbind = next(proxies)
        idle(1000)
        unbind.findViewById<View>(R.id.rl_select_all).performClick()
        idle(1500)
        save("unbind", unbind.window.decorView)
        unbind.findViewById<View>(R.id.tv_submit).performClick()
        idle(1500)
        listening.close()
        println("bindings: ${server.proxies.bindings}")
        println("proxies: ${server.proxies.proxies.map { "${it.host}:${it.port} ${it.proxyName}" }}")
    }
}
