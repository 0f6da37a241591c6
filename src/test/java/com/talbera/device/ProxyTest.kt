/*
 * Tests the proxy-IP screens under Robolectric on a tall screen, so every list row is laid out at
 * once. Each test logs in user 10001, may add its own HTTP proxies with own(), then opens a screen
 * and checks both the rows shown and what the server records: names, bindings, check results and
 * tasks. The manage list leads on to the bind, unbind and task screens through follow(), and the
 * same server proxy list and bindings map are read back to check each change. Taps on the same
 * view are spaced 500 ms apart where a second one would be dropped.
 */
package com.talbera.device

import com.talbera.app.AppTestBase
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.talbera.basic.bean.ProxyCheckStatus
import com.talbera.basic.dialog.ModifyNameDialog
import com.talbera.bizlibrary.dialog.CommonDialog
import com.talbera.device.activity.ProxyManageActivity
import com.talbera.device.activity.ProxyDetailsActivity
import com.talbera.device.activity.ProxyTaskListActivity
import com.talbera.device.activity.ProxyBindActivity
import com.talbera.device.activity.ProxyUnbindActivity
import android.widget.ListView
import com.talbera.device.databinding.DeviceActivityProxyInfoBinding
import com.talbera.device.dialog.ProxyFailDetailDialog
import android.content.ClipboardManager
import android.content.Intent
import standin.devices
import standin.task
import com.talbera.device.activity.ProxyRedactActivity
import com.talbera.device.databinding.DeviceActivityProxyRedactBinding
import com.talbera.basic.bean.ConfigBean
import com.talbera.basic.global.GlobalData
import com.talbera.device.dialog.ProxyFiltrateDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.annotation.Config
import standin.Proxies
import standin.proxies
import java.net.ServerSocket

/** User 10001's proxy IPs: subscribed US (named "US office", bound to Phone 01), JP (2 days left), DE (12 h left). */
@Config(qualifiers = "w411dp-h1600dp")
class ProxyTest : AppTestBase() {
    @Before
    fun loggedIn() {
        // All proxies, phones and MMKV keys in these tests belong to user 10001.
        logIn(10001)
    }

    /** The screen [cls], after its first answers. */
    private fun <T : android.app.Activity> show(cls: Class<T>, intent: android.content.Intent? = null): T = open(cls, intent).also { idle() }

    /**
     * single() fails unless exactly one fragment of that type is attached, such as one open
     * dialog.
     */
    private inline fun <reified T : Fragment> ProxyManageActivity.shown() = supportFragmentManager.fragments.filterIsInstance<T>().single()

    /**
     * The manage screen's proxy list, looked up again on each call so it always reflects the
     * current adapter.
     */
    private fun ProxyManageActivity.list() = findViewById<RecyclerView>(R.id.rv_list)

    /**
     * Reads the name from each laid-out row, and asserts there are as many rows as adapter items,
     * so a list taller than the screen fails instead of coming back partial.
     */
    private fun ProxyManageActivity.names() = (0 until list().childCount).map {
        list().getChildAt(it).findViewById<android.widget.TextView>(R.id.tv_name).text.toString()
    }.also { assertEquals(list().adapter!!.itemCount, it.size) }

    /**
     * Adds an HTTP proxy for user 10001 named after its port, with the next free id, at the end of
     * the server's list.
     */
    private fun own(host: String, port: Int) = server.proxies.let { p ->
        Proxies.Proxy(p.nextId(), 10001, "Own $port", "HTTP", host, "$port").also { p.proxies.add(it) }
    }

    @Test
    fun listsSearchesFiltersRenamesChecksAndDeletes() {
        // ServerSocket(0) binds a free port and stays open, so a connection check against it
        // succeeds.
        val listening = ServerSocket(0)
        val reachable = own("127.0.0.1", listening.localPort)
        // Opens and closes a socket at once to get a port that nothing listens on, so its check
        // fails.
        val closed = own("127.0.0.1", ServerSocket(0).run { localPort.also { close() } })
        val screen = show(ProxyManageActivity::class.java)
        // Subscribed proxies come first, then the user's own in the order they were added.
        assertEquals(listOf("US office", "Unnamed", "Unnamed", "Own ${reachable.port}", "Own ${closed.port}"), screen.names())

        // Searching for "Own" keeps only the two proxies added by this test.
        screen.findViewById<android.widget.EditText>(R.id.et_search_text).setText("Own")
        idle()
        assertEquals(listOf("Own ${reachable.port}", "Own ${closed.port}"), screen.names())
        screen.findViewById<android.widget.EditText>(R.id.et_search_text).setText("")
        idle()

        screen.findViewById<View>(R.id.tv_filtrate).performClick()
        idle(2)
        // The tvLeft1 choice, once confirmed, leaves only the DE proxy.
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
        Thread.sleep(500) // a second tap within 500 ms is dropped
        screen.findViewById<View>(R.id.tv_filtrate).performClick()
        idle(2)
        screen.shown<ProxyFiltrateDialog>().binding.tvReset.performClick()
        idle()

        // Manage mode shows the delete, detect and select controls; delete with nothing selected
        // only toasts.
        screen.findViewById<View>(R.id.tv_manage).performClick()
        screen.findViewById<View>(R.id.tv_delete).performClick()
        assertEquals("Select proxy IPs first", toast())
        // Rows 3 and 4 are the two own proxies, selected for the connection check.
        screen.list().getChildAt(3).performClick()
        screen.list().getChildAt(4).performClick()
        screen.findViewById<View>(R.id.ll_detect).performClick()
        idle()
        assertEquals(ProxyCheckStatus.NORMAL, screen.checkStatuses[reachable.proxyIpId])
        assertEquals(ProxyCheckStatus.ABNORMAL, screen.checkStatuses[closed.proxyIpId])
        // Closed only after the check, so the reachable proxy was really listening while it was
        // checked.
        listening.close()

        // Adds US to the two selected, so the delete below covers three: two go and the US one
        // fails.
        screen.list().getChildAt(0).performClick() // the US subscription can't be deleted
        Thread.sleep(500)
        screen.findViewById<View>(R.id.tv_delete).performClick()
        idle(2)
        screen.shown<CommonDialog>().binding.tvConfirm.performClick()
        idle()
        assertEquals("2 deleted, 1 failed", toast())
        // JP stays under the default name and DE under its new one.
        assertEquals(listOf("US office", "Unnamed", "Berlin"), screen.names())
    }

    @Test
    fun selectsAllPagesAndBindsAtMost200() {
        // 230 own proxies plus the 3 subscribed make 233. Hosts reuse 10.0.0.x through it % 250,
        // while the ports 8000 to 8229 keep each one distinct.
        repeat(230) { own("10.0.0.${it % 250}", 8000 + it) }
        val screen = show(ProxyManageActivity::class.java)
        screen.findViewById<View>(R.id.tv_manage).performClick()
        screen.findViewById<View>(R.id.ll_all_check).performClick()
        // Select-all loads every page before selecting, which takes many idle rounds.
        idle(60)
        assertEquals(233, screen.selectedProxies.size)
        screen.findViewById<View>(R.id.tv_bind).performClick()
        // Binding 233 selected proxies is capped at 200, and the toast says the rest were left
        // out.
        assertEquals("At most 200 proxies at a time; the rest were left out", toast())
    }

    @Test
    fun selectsAllWhenOnlyTheLastPageIsLeft() {
        repeat(20) { own("10.0.1.$it", 9000 + it) } // with the 3 subscribed: pages of 20 and 3
        val screen = show(ProxyManageActivity::class.java)
        screen.findViewById<View>(R.id.tv_manage).performClick()
        screen.findViewById<View>(R.id.ll_all_check).performClick()
        idle()
        // Both pages, 20 and 3, end up selected.
        assertEquals(23, screen.selectedProxies.size)
    }

    @Test
    fun addsAndEditsOwnProxyWithConnectionTest() {
        // The form's protocol choices come from this global list, so it is set before the form
        // opens.
        GlobalData.configProtocolList = listOf(ConfigBean("SOCKS5", "socks5"), ConfigBean("HTTP", "http"))
        val listening = ServerSocket(0)
        val list = show(ProxyManageActivity::class.java)
        list.findViewById<View>(R.id.tv_ip_add).performClick()
        val add = follow(list) as ProxyRedactActivity
        // The form's binding is bound to the parent of ll_content, its root view.
        val form = DeviceActivityProxyRedactBinding.bind(add.findViewById<View>(R.id.ll_content).parent as View)
        // A port without a host is refused first.
        form.etPort.setText("8080")
        form.tvSave.performClick()
        assertEquals("Enter the proxy host", toast())
        form.etHost.setText("127.0.0.1")
        // 70000 is above the highest TCP port, 65535, so the port error tip appears.
        form.etPort.setText("70000")
        Thread.sleep(500) // a second tap within 500 ms is dropped
        form.tvSave.performClick()
        assertEquals(View.VISIBLE, form.tvPortErrorTip.visibility)
        form.etPort.setText("${listening.localPort}")
        // The check connects to the listening socket and reports the connection as normal.
        form.llDetect.performClick()
        idle()
        assertEquals("Connection normal", form.tvCheckStatus.text.toString())
        form.etName.setText("Home")
        Thread.sleep(500)
        form.tvSave.performClick()
        idle()
        assertEquals("Added", toast())
        // A successful add finishes the form.
        assertTrue(add.isFinishing)
        listening.close()
        // Going back to the list shows the new proxy after the subscribed three.
        back()
        assertEquals(listOf("US office", "Unnamed", "Unnamed", "Home"), list.names())

        // Row 3 is Home; popup item 0 opens it for editing.
        list.list().getChildAt(3).findViewById<View>(R.id.iv_more).performClick()
        idle(2)
        (popupView(R.id.ll_items) as ViewGroup).getChildAt(0).performClick() // edit
        val edit = follow(list) as ProxyRedactActivity
        val editForm = DeviceActivityProxyRedactBinding.bind(edit.findViewById<View>(R.id.ll_content).parent as View)
        // The edit form opens filled in with the saved port.
        assertEquals("${listening.localPort}", editForm.etPort.text.toString())
        editForm.etName.setText("Home 2")
        editForm.tvSave.performClick()
        idle()
        assertEquals("Saved", toast())
        // The edit changes the name in the server's list, not just the row shown.
        assertEquals("Home 2", server.proxies.proxies.last().proxyName)
    }

    @Test
    fun showsAPhonesProxyUnbindsItAndListsTasks() {
        val phone = server.devices.phones.first()
        // Gives the user a bind task whose failures are Phone 03 and Phone 04, each with its
        // reason.
        server.task(10001, "bind", 3, mapOf("Phone 03" to "The phone is offline", "Phone 04" to "The phone is in maintenance"))
        // Phone 01, bound to the US office proxy, is opened by its instance id.
        val details = show(ProxyDetailsActivity::class.java, Intent().putExtra("instance_id", phone.instanceId))
        val info = DeviceActivityProxyInfoBinding.bind(details.findViewById<View>(R.id.ll_info_container).parent as View)
        assertEquals("US office", info.tvName.text.toString())
        // One phone is bound to this proxy.
        assertEquals("1", info.tvBindCount.text.toString())
        info.llDetect.performClick()
        idle()
        assertEquals("Connection failed", info.tvCheckStatus.text.toString()) // not on this machine: never called
        // Unbinding finishes the details screen and clears the phone's binding on the server.
        info.tvUnbind.performClick()
        idle()
        assertTrue(details.isFinishing)
        assertEquals(null, server.proxies.bindings[phone.instanceId])

        // The screen started after unbinding is the task list.
        val tasks = follow(details) as ProxyTaskListActivity
        val rows = tasks.findViewById<RecyclerView>(R.id.rv_list)
        // The list holds two tasks; the first row hides its details link.
        assertEquals(2, rows.adapter!!.itemCount)
        assertEquals(View.GONE, rows.getChildAt(0).findViewById<View>(R.id.tv_task_details).visibility)
        // Opening the details of the second row's task shows its failures, and copying puts the
        // failed phones' names on the clipboard joined by commas.
        rows.getChildAt(1).findViewById<View>(R.id.tv_task_details).performClick()
        idle()
        val dialog = tasks.supportFragmentManager.fragments.filterIsInstance<ProxyFailDetailDialog>().single()
        dialog.binding.tvCopy.performClick()
        val clipboard = tasks.getSystemService(ClipboardManager::class.java)
        assertEquals("Phone 03,Phone 04", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    /**
     * Clicks each listed row by position with id 0, as a user's item tap would.
     */
    private fun ListView.pick(vararg rows: Int) = rows.forEach { performItemClick(getChildAt(it), it, 0) }

    @Test
    fun bindsAProxyToAPhoneWithoutOne() {
        val phone = server.devices.phones[1]
        val screen = show(ProxyBindActivity::class.java, Intent().putExtra("instance_id", phone.instanceId))
        // Row 1 of the bind list is JP.
        screen.findViewById<ListView>(R.id.lv_list).pick(1) // JP
        screen.findViewById<View>(R.id.tv_submit).performClick()
        idle()
        // proxies[1] is JP, now bound to this phone.
        assertEquals(server.proxies.proxies[1].proxyIpId, server.proxies.bindings[phone.instanceId])
        assertEquals("Binding submitted", toast())
        // The bind submission shows up as one task.
        assertEquals(1, (follow(screen) as ProxyTaskListActivity).findViewById<RecyclerView>(R.id.rv_list).adapter!!.itemCount)
    }

    @Test
    fun bindsChosenProxiesToChosenPhonesInTurn() {
        val list = show(ProxyManageActivity::class.java)
        list.findViewById<View>(R.id.tv_manage).performClick()
        // Rows 1 and 2 are JP and DE.
        list.list().getChildAt(1).performClick()
        list.list().getChildAt(2).performClick()
        list.findViewById<View>(R.id.tv_bind).performClick()
        val bind = follow(list) as ProxyBindActivity
        // Three phones are picked for the two proxies.
        bind.findViewById<ListView>(R.id.lv_list).pick(1, 2, 3)
        bind.findViewById<View>(R.id.tv_submit).performClick()
        idle()
        val (jp, de) = server.proxies.proxies.drop(1).map { it.proxyIpId }
        // Proxies are assigned to the phones in turn, so the third phone gets JP again.
        assertEquals(listOf(jp, de, jp), server.devices.phones.subList(1, 4).map { server.proxies.bindings[it.instanceId] })
    }

    @Test
    fun unbindsAllPhonesOfChosenProxies() {
        val phones = server.devices.phones
        // Phone 02 is bound to US and phone 03 to JP, alongside phone 01's existing US binding.
        server.proxies.bindings[phones[1].instanceId] = server.proxies.proxies[0].proxyIpId
        server.proxies.bindings[phones[2].instanceId] = server.proxies.proxies[1].proxyIpId
        val list = show(ProxyManageActivity::class.java)
        list.findViewById<View>(R.id.tv_manage).performClick()
        // Only US is chosen, so only its phones should lose their binding.
        list.list().getChildAt(0).performClick()
        list.findViewById<View>(R.id.tv_unbind).performClick()
        val unbind = follow(list) as ProxyUnbindActivity
        unbind.findViewById<View>(R.id.rl_select_all).performClick()
        idle()
        // Select-all picks the two phones bound to US.
        assertEquals("2 cloud phones chosen", unbind.findViewById<android.widget.TextView>(R.id.tv_select_count).text.toString())
        unbind.findViewById<View>(R.id.tv_submit).performClick()
        idle()
        // Only phone 03's JP binding is left.
        assertEquals(mapOf(phones[2].instanceId to server.proxies.proxies[1].proxyIpId), server.proxies.bindings.toMap())
        // Opens the screen the unbind screen started after submitting.
        follow(unbind)
    }
}
