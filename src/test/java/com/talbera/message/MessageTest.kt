package com.talbera.message

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.talbera.app.AppTestBase
import com.talbera.app.activity.MainActivity
import com.talbera.basic.global.GlobalData
import com.talbera.basic.global.GlobalJumpUtil
import com.talbera.bizlibrary.adapter.BaseRvAdapter2
import com.talbera.bizlibrary.dialog.CommonDialog
import com.talbera.message.bean.MessageItemBean
import com.talbera.message.bean.MessageItemType
import com.talbera.message.dialog.PreInstallGroupNameDialog
import com.talbera.message.fragment.DiscoverFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.messageArea
import java.io.File

/** Message centre, discover tab and pre-install groups, against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class MessageTest : AppTestBase() {
    @Before
    fun loggedIn() {
        logIn()
        GlobalData.isToggleLogin = false
    }

    private fun FragmentActivity.list(id: Int = R.id.rv_list) = findViewById<RecyclerView>(id)

    @Suppress("UNCHECKED_CAST")
    private fun <T> RecyclerView.rows() = (adapter as BaseRvAdapter2<T>).data.orEmpty()

    @Test
    fun messageCentrePagesGroupsByDayAndMarksVisibleRowsRead() {
        val readCalls = mutableListOf<String>()
        val read = server.routes.getValue("/saas-api/cloud-client/user/read-user-msg")
        server.routes["/saas-api/cloud-client/user/read-user-msg"] = { readCalls += it.fields["msgIds"]!!; read(it) }
        GlobalJumpUtil.launchMessageList(app)
        val screen = follow()
        val rows = screen.list().rows<MessageItemBean>()
        // The first page holds 20 message rows, apart from the day headers.
        assertEquals(20, rows.count { it.type == MessageItemType.CONTENT })
        // each message sits under its day, newest day first
        var day = ""
        // A TIME row sets the current day, and each row after it must have a createTime that
        // formats to that same yyyy.MM.dd day.
        rows.forEach { if (it.type == MessageItemType.TIME) day = it.time else assertEquals(day, com.talbera.basic.DateUtil.timeToFormat(it.data!!.createTime, "yyyy.MM.dd")) }
        // yyyy.MM.dd is zero-padded, so descending string order is the same as newest-day-first.
        assertEquals(rows.filter { it.type == MessageItemType.TIME }.map { it.time }.sortedDescending(), rows.filter { it.type == MessageItemType.TIME }.map { it.time })
        // the rows on screen, and only those, are marked read, once
        val visible = (screen.list().layoutManager as androidx.recyclerview.widget.LinearLayoutManager).let {
            (it.findFirstVisibleItemPosition()..it.findLastVisibleItemPosition()).mapNotNull { p -> rows[p].data?.id }
        }
        // Exactly one read call so far, and its msgIds are the visible rows' ids joined by commas
        // in screen order.
        assertEquals(listOf(visible.joinToString(",")), readCalls)
        assertEquals(visible.toSet(), server.messages.filter { it.read }.map { it.id }.toSet())
        assertTrue(screen.list().rows<MessageItemBean>().filter { it.data?.id in visible }.all { it.data!!.readFlag == "1" })
        // a failed mark is sent again at the next scroll
        server.routes["/saas-api/cloud-client/user/read-user-msg"] = { readCalls += it.fields["msgIds"]!!; server.fail(500, "busy") }
        screen.list().scrollBy(0, 400)
        idle()
        assertEquals(2, readCalls.size)
        val failed = readCalls.last()
        Thread.sleep(350)
        // After a real 350 ms pause the route succeeds again, and the next scroll's call must
        // include every id from the failed one.
        server.routes["/saas-api/cloud-client/user/read-user-msg"] = { readCalls += it.fields["msgIds"]!!; read(it) }
        screen.list().scrollBy(0, 1)
        idle()
        assertTrue(readCalls.last().split(",").containsAll(failed.split(",")))
        // the next page holds the last 4 messages, and there is none after it
        screen.findViewById<SmartRefreshLayout>(R.id.refresh_layout).autoLoadMore()
        idle(30)
        // 20 from the first page plus the last 4.
        assertEquals(24, screen.list().rows<MessageItemBean>().count { it.type == MessageItemType.CONTENT })
        // autoLoadMore() returns false now that no further page exists.
        assertFalse(screen.findViewById<SmartRefreshLayout>(R.id.refresh_layout).autoLoadMore())
        // a message with a link opens it
        val linked = screen.list().rows<MessageItemBean>().indexOfFirst { it.data?.picUrlLink != null }
        screen.list().scrollToPosition(linked)
        idle()
        screen.list().findViewHolderForAdapterPosition(linked)!!.itemView.performClick()
        assertEquals(server.baseUrl + "/standin/page/maintenance.html", shadowOf(screen).nextStartedActivity.dataString)
    }

    @Test
    fun discoverTabPagesEvents() {
        val main = open(MainActivity::class.java)
        idle(30)
        val discover = main.supportFragmentManager.fragments.filterIsInstance<DiscoverFragment>().single()
        val list = discover.requireView().findViewById<RecyclerView>(R.id.rv_list)
        assertEquals(10, list.rows<Any>().size)
        discover.requireView().findViewById<SmartRefreshLayout>(R.id.refresh_layout).autoLoadMore()
        idle(30)
        assertEquals(server.messageArea.events.map { it.title }, list.rows<com.talbera.message.bean.DiscoverBean>().map { it.title })
        list.scrollToPosition(0)
        idle()
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(server.baseUrl + "/standin/page/event1.html", shadowOf(main).nextStartedActivity.dataString)
    }

    @Test
    fun preInstallGroupsAndApps() {
        GlobalJumpUtil.launchPreInstallGroupManage(app)
        val groups = follow()
        // Re-reads the adapter on every call, so each check sees the list after the latest change.
        fun names() = groups.list().rows<com.talbera.message.bean.PreInstallGroupBean>().map { it.preinstallGroupName }
        assertEquals(listOf("Games", "Tools"), names())
        // create, rename and delete
        groups.findViewById<View>(R.id.tv_function).performClick()
        nameDialog(groups, "Office")
        assertEquals(listOf("Games", "Tools", "Office"), names())
        menu(groups, 2, R.id.tv_re_name)
        nameDialog(groups, "Work")
        menu(groups, 1, R.id.tv_delete)
        groups.supportFragmentManager.fragments.filterIsInstance<CommonDialog>().single().binding.tvConfirm.performClick()
        idle()
        assertEquals(listOf("Games", "Work"), names())
        assertEquals(listOf("Games", "Work"), server.messageArea.preInstallGroups.map { it.name })
        // the promotion link holds the group's code
        groups.list().findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.tv_copy_url).performClick()
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text
        // The link ends with the group's preCode PG000001 and an empty code parameter.
        assertTrue(clip.endsWith("/appview/h5_shell/#/pages/promotion/register?preCode=PG000001&code="))
        // the group's apps: remove one
        menu(groups, 0, R.id.tv_app_manage)
        val apps = follow(groups)
        assertEquals(listOf("Puzzle", "Racer"), apps.list().rows<com.talbera.message.bean.PreInstallAppBean>().map { it.preinstallAppName })
        apps.list().findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.tv_remove).performClick()
        idle()
        apps.supportFragmentManager.fragments.filterIsInstance<CommonDialog>().single().binding.tvConfirm.performClick()
        eventually(listOf("Racer")) { apps.list().rows<com.talbera.message.bean.PreInstallAppBean>().map { it.preinstallAppName } }
        // upload one through the group's "add" cell
        val strip = groups.list().findViewHolderForAdapterPosition(0)!!.itemView.findViewById<RecyclerView>(R.id.recycler_view)
        strip.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.img_icon).performClick()
        val upload = follow(groups)
        upload.findViewById<View>(R.id.tv_choose).performClick()
        val apk = File(app.filesDir, "chess.apk").apply { writeBytes(ByteArray(2048)) }
        // Stands in for the file chooser by returning the APK's file Uri to the upload screen.
        shadowOf(upload).receiveResult(shadowOf(upload).nextStartedActivity, Activity.RESULT_OK, Intent().setData(Uri.fromFile(apk)))
        idle(30)
        // Racer keeps its size, and the new app is listed as chess, its file name without the .apk
        // extension, at 2048 bytes.
        assertEquals(listOf("Racer" to 52_428_800L, "chess" to 2048L), server.messageArea.preInstallGroups[0].apps.map { it.name to it.size })
    }

    private fun nameDialog(activity: FragmentActivity, name: String) {
        idle()
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<PreInstallGroupNameDialog>().single()
        dialog.binding.etName.setText(name)
        dialog.binding.tvOk.performClick()
        idle()
    }

    /** A group's "more" menu, and one of its entries. */
    private fun menu(activity: FragmentActivity, position: Int, entry: Int) {
        activity.list().findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.tv_more).performClick()
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(entry).performClick()
        idle()
    }
}
