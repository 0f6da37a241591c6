package com.talbera.device

import android.Manifest
import android.app.Activity
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.talbera.app.activity.MainActivity
import com.talbera.app.helper.AppInitor
import com.talbera.basic.AppHostUtil
import com.talbera.basic.bean.InstanceBean
import com.talbera.basic.bean.LoginBean
import com.talbera.basic.data.db.room.constant.UploadManageConstant
import com.talbera.basic.data.db.room.database.ClientDatabase
import com.talbera.basic.data.db.room.entity.UploadFileEntity
import com.talbera.basic.global.GlobalData
import com.talbera.basic.global.GlobalUploadData
import com.talbera.basic.utils.UserInfoOperationUtil
import com.talbera.bizlibrary.adapter.BaseRvAdapter2
import com.talbera.bizlibrary.dialog.CommonDialog
import com.talbera.device.activity.InsFunctionSelectActivity
import com.talbera.device.activity.UploadActivity
import com.talbera.device.activity.UploadHistoryActivity
import com.talbera.device.activity.UploadingListActivity
import com.talbera.device.dialog.DevManageDialog
import com.talbera.device.fragment.DeviceFragment
import com.talbera.device.fragment.PadListFragment
import com.talbera.libutil.commonutil.MMKVUtil
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.CloudApiStandIn
import standin.Uploads
import standin.devices
import standin.uploads

/** Uploading user 10001's files to Phone 01 through the stand-in, which stores and joins the chunks. */
@RunWith(RobolectricTestRunner::class)
class UploadTest {
    /**
     * started collects every activity controller opened, so end() can pause, stop and destroy each
     * one.
     */
    private val server = CloudApiStandIn()
    private val started = mutableListOf<ActivityController<out Activity>>()
    private val phone get() = server.devices.phones.first()
    private val storage get() = Environment.getExternalStorageDirectory().apply { mkdirs() }

    @Before
    fun loggedIn() {
        // Clears every MMKV key so that no login or setting left by an earlier test leaks into
        // this one.
        MMKVUtil.getAllKeys()?.forEach { MMKVUtil.removeKey(it) }
        ClientDatabase.clearInstance()
        forgetWorkManager()
        AppInitor.initAppSynchronously(RuntimeEnvironment.getApplication())
        AppHostUtil.setManualHost(4, server.start())
        val session = server.login(10001)
        UserInfoOperationUtil.saveUserInfo(LoginBean("${session.userId}", session.token, session.refreshToken))
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // 1024-byte chunks: a 2500-byte file is sent in 3 chunks (1024, 1024, 452) and a 700-byte
        // file in 1.
        server.uploads.chunkSize = 1024
        GlobalData.selectInstanceList = mutableListOf(InstanceBean(phone.instanceId, phone.name, instanceCode = phone.code, select = true))
    }

    @After
    fun end() {
        // If WorkManager was never started there is no work to wait for; otherwise every unique
        // "upload" job must reach a finished state.
        if (WorkManager.isInitialized()) waitFor { // the worker's last steps write to this test's database
            WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork("upload").get().all { it.state.isFinished }
        }
        // Reversed, so the activity opened last is torn down first.
        started.reversed().forEach { it.pause().stop().destroy() }
        server.shutdown()
        forgetWorkManager()
        GlobalData.selectInstanceList = mutableListOf()
        ClientDatabase.clearInstance() // its file goes with this test's app
    }

    /** WorkManager keeps its instance in statics: each test's app starts its own, and none is left to the next class. */
    private fun forgetWorkManager() = listOf("sDefaultInstance", "sDelegatedInstance").forEach {
        // Both fields are private statics, so they are made accessible and set to null through
        // reflection.
        WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
    }

    /**
     * Each step sleeps 10 ms of real time so the worker and HTTP threads can advance, then moves
     * the main looper clock on by 50 ms; the default 20 steps give about 200 ms real and 1 s of
     * looper time.
     */
    private fun idle(steps: Int = 20) = repeat(steps) {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    private fun waitFor(condition: () -> Boolean) {
        // Up to 400 single-step idles, about 4 s of real sleep, then one last check that fails
        // with "timed out".
        repeat(400) { if (condition()) return; idle(1) }
        assertTrue("timed out", condition())
    }

    private fun <T : Activity> open(type: Class<T>, from: Activity? = null): T {
        // With from given, the intent that from started is taken and must target type; that same
        // intent then launches the activity. Without from, the activity starts with no intent.
        val intent = from?.let { shadowOf(it).nextStartedActivity.also { i -> assertEquals(type.name, i.component!!.className) } }
        return Robolectric.buildActivity(type, intent).setup().also { started += it }.get().also { idle() }
    }

    /**
     * Byte i is (i * 7 + name length) truncated to a byte, so two files of the same size still
     * differ, and misordered chunks break the byte comparisons.
     */
    private fun file(name: String, size: Int) = File(storage, name).apply { writeBytes(ByteArray(size) { (it * 7 + name.length).toByte() }) }

    @Suppress("UNCHECKED_CAST")
    private fun names(rv: RecyclerView) = (rv.adapter as BaseRvAdapter2<UploadFileEntity>).data.map { it.fileName }

    private fun RecyclerView.row(position: Int): View = findViewHolderForAdapterPosition(position)!!.itemView

    /** The uploading list's first file row, queued for Phone 01 from [files]. */
    private fun queue(vararg files: File): ExpandableListView {
        // Queuing is done by filling GlobalUploadData.uploadFiles before the list screen opens;
        // each entry keeps the file's name, path and length.
        GlobalUploadData.uploadFiles = files.map { UploadFileEntity(it.name, it.path, it.length(), UploadManageConstant.TYPE_FILE_RECENT, true) }.toMutableList()
        return open(UploadingListActivity::class.java).findViewById(R.id.elv_uploading)
    }

    /**
     * Index 0 of the expandable list is the group row, so index 1 is the first file under it.
     */
    private fun ExpandableListView.status() = getChildAt(1).findViewById<TextView>(R.id.tv_upload_status).text.toString()

    private fun ExpandableListView.toggle() {
        Thread.sleep(500) // a tap within 500 ms of the last one on the same view is dropped
        getChildAt(1).findViewById<View>(R.id.iv_upload_function).performClick()
        idle(2)
    }

    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().also { started += it }.get().also { idle(40) }

    /** In [picker], ticks the first APK and sends it. */
    private fun sendApk(picker: Activity) {
        val apks = picker.findViewById<RecyclerView>(R.id.rv_apk)
        // The APK scan runs asynchronously, so the list is empty until the scan delivers.
        waitFor { names(apks).isNotEmpty() }
        apks.row(0).performClick()
        picker.findViewById<View>(R.id.tv_upload).performClick()
    }

    @Test
    fun scansApksAndTheLastDaysFiles() {
        file("game.apk", 3000)
        file("notes.txt", 500)
        // Set to two days old (2 * 86_400_000 ms), so it must be left out, while the fresh
        // notes.txt is listed; game.apk appears only in the APK list.
        file("old.txt", 500).setLastModified(System.currentTimeMillis() - 2 * 86_400_000L)
        val screen = open(UploadActivity::class.java)
        val apks = screen.findViewById<RecyclerView>(R.id.rv_apk)
        val files = screen.findViewById<RecyclerView>(R.id.rv_file)
        waitFor { names(apks) == listOf("game.apk") && names(files) == listOf("notes.txt") }
    }

    @Test
    fun uploadsAnApkAndAFileFromThePhonesPanelInChunks() {
        val apk = file("game.apk", 2500)
        val txt = file("notes.txt", 700)
        val main = main()
        val tab = main.supportFragmentManager.fragments.filterIsInstance<DeviceFragment>().single()
        // The display-mode choice opens a window outside the activity's view tree. The next lines
        // therefore read WindowManagerGlobal's private mViews list and tap tv_list in the last
        // window that has one.
        tab.mBinding.rlDisplayMode.performClick()
        idle(2)
        @Suppress("UNCHECKED_CAST")
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val windows = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>
        windows.last { it.findViewById<View>(R.id.tv_list) != null }.findViewById<View>(R.id.tv_list).performClick()
        idle()
        val list = tab.childFragmentManager.fragments.filterIsInstance<PadListFragment>().single().mBinding.rvList
        list.row(0).findViewById<View>(R.id.iv_manage).performClick()
        idle(2)
        // Entry 6 of the phone's function grid must start UploadActivity, which open() checks.
        main.supportFragmentManager.fragments.filterIsInstance<DevManageDialog>().single().binding.rvFunction.row(6).performClick()
        idle(2)
        val picker = open(UploadActivity::class.java, main)
        val apks = picker.findViewById<RecyclerView>(R.id.rv_apk)
        waitFor { names(apks) == listOf("game.apk") }
        apks.row(0).performClick()
        picker.findViewById<View>(R.id.tv_tab_file).performClick()
        idle(4)
        picker.findViewById<RecyclerView>(R.id.rv_file).row(0).performClick()
        picker.findViewById<View>(R.id.cb_auto_install).performClick()
        // 2500 + 700 = 3200 bytes, and 3200 / 1024 = 3.125, shown as 3.13KB.
        assertEquals("2 selected, 3.13KB", picker.findViewById<TextView>(R.id.tv_selected).text.toString())
        picker.findViewById<View>(R.id.tv_upload).performClick()
        val uploading = open(UploadingListActivity::class.java, picker)
        waitFor { server.uploads.files(phone.instanceId).size == 2 }
        assertArrayEquals(apk.readBytes(), server.uploads.files(phone.instanceId)["game.apk"])
        assertArrayEquals(txt.readBytes(), server.uploads.files(phone.instanceId)["notes.txt"])
        // 3 chunks for the 2500-byte APK and 1 for the 700-byte text file.
        assertEquals(3 + 1, server.uploads.chunkRequests)
        uploading.baseViewBinding.layoutToolbar.tvFunction.performClick()
        val history = open(UploadHistoryActivity::class.java, uploading).findViewById<RecyclerView>(R.id.rv_history)
        // The APK was sent with auto-install ticked and ends as Installed, while the text file
        // ends as Uploaded; a set is used because the row order is not checked.
        assertEquals(listOf("Installed", "Uploaded").toSet(),
            (0..1).map { history.row(it).findViewById<TextView>(R.id.tv_upload_status).text.toString() }.toSet())
    }

    @Test
    fun uploadsToEveryPhonePickedInTheSideMenu() {
        val apk = file("game.apk", 1500)
        val main = main()
        main.findViewById<View>(R.id.rl_item_side_upload).performClick()
        val select = open(InsFunctionSelectActivity::class.java, main)
        val list = select.findViewById<ExpandableListView>(R.id.elv_list_view)
        // Ticking the checkbox of group 1 selects every phone in that group; the test then expects
        // 3 phones picked and the APK stored on each one.
        list.adapter.getView(1, null, list).findViewById<View>(R.id.cb_group).performClick()
        idle()
        select.findViewById<View>(R.id.tv_submit).performClick()
        val picker = open(UploadActivity::class.java, select)
        sendApk(picker)
        open(UploadingListActivity::class.java, picker)
        val picked = GlobalData.selectInstanceList.map { it.instanceId }
        assertEquals(3, picked.size)
        waitFor { picked.all { server.uploads.files(it)["game.apk"]?.contentEquals(apk.readBytes()) == true } }
    }

    @Test
    fun pausesAndResumesWhereTheServerStopped() {
        server.uploads.chunkDelayMillis = 100
        val big = file("video.mp4", 10 * 1024)
        val list = queue(big)
        waitFor { server.uploads.chunkRequests >= 2 }
        list.toggle()
        waitFor { list.status() == "Paused" }
        Thread.sleep(300) // the chunk under way lands, no other follows
        val sent = server.uploads.chunkRequests
        Thread.sleep(300)
        idle()
        // No chunk request may be sent while paused, so the count stays where it was after the
        // in-flight chunk landed.
        assertEquals(sent, server.uploads.chunkRequests)
        assertEquals("Paused", list.status())
        val record = server.uploads.records.single()
        // The record has fewer than 10 chunks and no joined content yet, which proves the pause
        // came mid-file.
        assertNull(record.content)
        assertTrue(record.chunks.size < 10)
        list.toggle()
        waitFor { record.content != null }
        assertArrayEquals(big.readBytes(), record.content)
        // Exactly 10 requests in all: resuming starts from the chunks the server already holds and
        // sends none of them again.
        assertEquals(10, server.uploads.chunkRequests)
    }

    @Test
    fun failsAfterItsRetriesAndIsRetried() {
        server.uploads.failChunks = 3
        val txt = file("notes.txt", 700)
        val list = queue(txt)
        waitFor { list.status().startsWith("Upload failed") }
        assertEquals("Upload failed:The chunk could not be stored", list.status())
        list.toggle()
        waitFor { server.uploads.files(phone.instanceId).isNotEmpty() }
        assertArrayEquals(txt.readBytes(), server.uploads.files(phone.instanceId)["notes.txt"])
    }

    @Test
    fun deletesOneRecordAndClearsTheHistory() {
        // Two finished records with endTime 1000 and 1001; row 0 is b.apk, the later one, so
        // deleting it leaves inHistory as [true, false].
        listOf("a.txt", "b.apk").forEachIndexed { i, name ->
            server.uploads.records += Uploads.Record(i + 1L, 10001L, phone.instanceId, name, "", 1, false, 1024)
                .apply { content = byteArrayOf(1); endTime = 1000L + i }
        }
        val screen = open(UploadHistoryActivity::class.java)
        val history = screen.findViewById<RecyclerView>(R.id.rv_history)
        assertEquals(2, history.adapter!!.itemCount)
        history.row(0).findViewById<View>(R.id.right_view).performClick()
        idle()
        assertEquals(listOf(true, false), server.uploads.records.map { it.inHistory })
        assertEquals(1, history.adapter!!.itemCount)
        screen.baseViewBinding.layoutToolbar.tvFunction.performClick()
        idle(2)
        screen.supportFragmentManager.fragments.filterIsInstance<CommonDialog>().single().binding.tvConfirm.performClick()
        idle()
        assertEquals(0, history.adapter!!.itemCount)
        assertTrue(server.uploads.records.none { it.inHistory })
    }
}
