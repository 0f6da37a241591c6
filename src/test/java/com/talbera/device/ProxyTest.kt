package com.talbera.device

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.talbera.app.helper.AppInitor
import com.talbera.basic.AppHostUtil
import com.talbera.basic.bean.LoginBean
import com.talbera.basic.bean.ProxyCheckStatus
import com.talbera.basic.dialog.ModifyNameDialog
import com.talbera.basic.utils.UserInfoOperationUtil
import com.talbera.bizlibrary.dialog.CommonDialog
import com.talbera.device.activity.ProxyManageActivity
import com.talbera.device.dialog.ProxyFiltrateDialog
import com.talbera.libutil.commonutil.MMKVUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import standin.CloudApiStandIn
import standin.Proxies
import standin.proxies
import java.net.ServerSocket
import java.time.Duration

/** User 10001's proxy IPs: subscribed US (named "US office", bound to Phone 01), JP (2 days left), DE (12 h left). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class ProxyTest {
    private val server = CloudApiStandIn()
    private val started = mutableListOf<ActivityController<*>>()

    @Before
    fun loggedIn() {
        MMKVUtil.getAllKeys()?.forEach { MMKVUtil.removeKey(it) }
        AppInitor.initAppSynchronously(RuntimeEnvironment.getApplication())
        AppHostUtil.setManualHost(4, server.start())
        val session = server.login(10001)
        UserInfoOperationUtil.saveUserInfo(LoginBean("${session.userId}", session.token, session.refreshToken))
    }

    @After
    fun end() {
        started.reversed().forEach { it.pause().stop().destroy() }
        server.shutdown()
    }

    private fun idle(steps: Int = 20) = repeat(steps) {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    private fun <T : android.app.Activity> open(cls: Class<T>, intent: android.content.Intent? = null): T =
        Robolectric.buildActivity(cls, intent).also { started += it }.setup().get().also { idle() }

    @Suppress("UNCHECKED_CAST")
    private fun popupView(id: Int): View {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val windows = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>
        return windows.last { it.findViewById<View>(id) != null }.findViewById(id)
    }

    private inline fun <reified T : Fragment> ProxyManageActivity.shown() = supportFragmentManager.fragments.filterIsInstance<T>().single()

    private fun ProxyManageActivity.list() = findViewById<RecyclerView>(R.id.rv_list)

    private fun ProxyManageActivity.names() = (0 until list().childCount).map {
        list().getChildAt(it).findViewById<android.widget.TextView>(R.id.tv_name).text.toString()
    }.also { assertEquals(list().adapter!!.itemCount, it.size) }

    private fun own(host: String, port: Int) = server.proxies.let { p ->
        Proxies.Proxy(p.nextId(), 10001, "Own $port", "HTTP", host, "$port").also { p.proxies.add(it) }
    }

    @Test
    fun listsSearchesFiltersRenamesChecksAndDeletes() {
        val listening = ServerSocket(0)
        val reachable = own("127.0.0.1", listening.localPort)
        val closed = own("127.0.0.1", ServerSocket(0).run { localPort.also { close() } })
        val screen = open(ProxyManageActivity::class.java)
        assertEquals(listOf("US office", "Unnamed", "Unnamed", "Own ${reachable.port}", "Own ${closed.port}"), screen.names())

        screen.findViewById<android.widget.EditText>(R.id.et_search_text).setText("Own")
        idle()
        assertEquals(listOf("Own ${reachable.port}", "Own ${closed.port}"), screen.names())
        screen.findViewById<android.widget.EditText>(R.id.et_search_text).setText("")
        idle()

        screen.findViewById<View>(R.id.tv_filtrate).performClick()
        idle(2)
        screen.shown<ProxyFiltrateDialog>().binding.run { tvLeft1.performClick(); tvConfirm.performClick() }
        idle()
        assertEquals(listOf("Unnamed"), screen.names()) // DE, 12 h left
        screen.list().getChildAt(0).findViewById<View>(R.id.iv_more).performClick()
        idle(2)
        (popupView(R.id.ll_items) as ViewGroup).getChildAt(0).performClick() // set name
        idle(2)
        screen.shown<ModifyNameDialog>().binding.run { etName.setText("Berlin"); tvOk.performClick() }
        idle()
        assertEquals(listOf("Berlin"), screen.names())
        screen.findViewById<View>(R.id.tv_filtrate).performClick()
        idle(2)
        screen.shown<ProxyFiltrateDialog>().binding.tvReset.performClick()
        idle()

        screen.findViewById<View>(R.id.tv_manage).performClick()
        screen.findViewById<View>(R.id.tv_delete).performClick()
        assertEquals("Select proxy IPs first", ShadowToast.getTextOfLatestToast())
        screen.list().getChildAt(3).performClick()
        screen.list().getChildAt(4).performClick()
        screen.findViewById<View>(R.id.ll_detect).performClick()
        idle()
        assertEquals(ProxyCheckStatus.NORMAL, screen.checkStatuses[reachable.proxyIpId])
        assertEquals(ProxyCheckStatus.ABNORMAL, screen.checkStatuses[closed.proxyIpId])
        listening.close()

        screen.list().getChildAt(0).performClick() // the US subscription can't be deleted
        screen.findViewById<View>(R.id.tv_delete).performClick()
        idle(2)
        screen.shown<CommonDialog>().binding.tvConfirm.performClick()
        idle()
        assertEquals("2 deleted, 1 failed", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("US office", "Unnamed", "Berlin"), screen.names())
    }

    @Test
    fun selectsAllPagesAndBindsAtMost200() {
        repeat(230) { own("10.0.0.${it % 250}", 8000 + it) }
        val screen = open(ProxyManageActivity::class.java)
        screen.findViewById<View>(R.id.tv_manage).performClick()
        screen.findViewById<View>(R.id.ll_all_check).performClick()
        idle(60)
        assertEquals(233, screen.selectedProxies.size)
        screen.findViewById<View>(R.id.tv_bind).performClick()
        assertEquals("At most 200 proxies at a time; the rest were left out", ShadowToast.getTextOfLatestToast())
    }
}
