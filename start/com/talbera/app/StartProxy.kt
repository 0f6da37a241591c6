package com.talbera.app

import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.talbera.app.helper.AppInitor
import com.talbera.basic.AppHostUtil
import com.talbera.device.fragment.DeviceFragment
import com.talbera.device.fragment.PadListFragment
import com.talbera.libutil.commonutil.MMKVUtil
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import standin.devices
import standin.proxies
import standin.task
import java.net.ServerSocket

/**
 * Proxy IPs from the app's launcher against the API stand-in: Phone 01's manage panel, its proxy
 * tile (details, a connection check, unbinding), the task list and a task's failures; then the
 * proxy list (which nothing in the app opens yet: started by its class), its filter, manage mode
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
        if (System.getProperty("start.log") != null) ShadowLog.stream = System.out
        MMKVUtil.getAllKeys()?.forEach { MMKVUtil.removeKey(it) }
        val session = server.login(10001)
        listOf("agree_private_agreement" to true, "is_first_install" to false, "Auto_login" to true).forEach { MMKVUtil.encode(it.first, it.second) }
        MMKVUtil.encode("userId", session.userId)
        MMKVUtil.encode("token", session.token)
        MMKVUtil.encode("refreshToken", session.refreshToken)
        server.adverts.remove("homePage")
        server.expiringProxyIps.clear()
        server.messages.clear()
        AppInitor.initAppSynchronously(RuntimeEnvironment.getApplication())
        AppHostUtil.setManualHost(4, server.start())
        server.task(10001, "bind", 3, mapOf("Phone 03" to "The phone is offline", "Phone 04" to "The phone is in maintenance"))
        val app = RuntimeEnvironment.getApplication()
        val splash = start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        idle(6500)
        val main = start(generateSequence { shadowOf(splash).nextStartedActivity }
            .first { it.component?.className == "com.talbera.app.activity.MainActivity" })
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

        val proxies = start(Intent().setClassName(app, "com.talbera.device.activity.ProxyManageActivity"))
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
