/*
 * Drives the cloud-phone player end to end under Robolectric. Each test logs in user 10001, opens
 * the main screen, taps a grid tile and builds the PlayerActivity that the tap asked for, then
 * checks what the screen shows and which commands reach the signalling server. openPlayer chains
 * the grid lookup, the tap, the activity build and pastMobileDataTip, while errorShown and
 * menuList wait for a dialog or the open menu. The main and player controllers are per-test state.
 * WorkManager's statics are cleared before and after each test, and teardown waits for the stream
 * to close before shutting signalling down.
 */
package com.talbera.device

import android.content.ClipboardManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.MediaFormat
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.talbera.app.AppTestBase
import com.talbera.app.activity.MainActivity
import com.talbera.basic.bean.GroupBean
import com.talbera.basic.bean.InstanceBean
import com.talbera.bizlibrary.dialog.CommonDialog
import com.talbera.device.activity.PlayerActivity
import com.talbera.device.dialog.ClipboardDialog
import com.talbera.device.dialog.ControlInstanceListDialog
import com.talbera.device.fragment.DeviceFragment
import com.talbera.device.fragment.PadGridFragment
import com.talbera.libutil.commonutil.MMKVUtil
import org.json.JSONObject
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import org.webrtc.WebRtcStatsSummary
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowMediaCodec
import java.util.concurrent.ConcurrentHashMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.devices
import standin.signalling
import java.io.File

/** User 10001's Phone 01 played from the device tab's grid, against the API and stream-service stand-ins. */
class PlayerTest : AppTestBase() {
    /**
     * Built in loggedIn before every test, so each test and openPlayer can read it without a null
     * check.
     */
    private lateinit var main: ActivityController<MainActivity>
    /**
     * Stays null until openPlayer runs; end() tears down whichever player was built, and
     * recreate() keeps the same controller while swapping the activity behind get().
     */
    private var player: ActivityController<PlayerActivity>? = null

    @Before
    fun loggedIn() {
        // as the process starts (androidx.startup): each test's app, in its main process, gets its own
        forgetWorkManager()
        // WorkManager.initialize refuses a second initialization, which is why forgetWorkManager
        // runs first. The default process name is the package name, so the app counts as running
        // in its main process.
        WorkManager.initialize(app, Configuration.Builder().setDefaultProcessName(app.packageName).build())
        // User 10001 owns every phone these tests play; its id also ends the MMKV keys that some
        // tests set.
        logIn(10001)
        main = quietMain(R.id.tv_16_grid)
    }

    @After
    fun end() {
        // A player that has already been destroyed, as happens when a test finishes it, is left
        // alone rather than being driven through destroy a second time.
        player?.let { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        // the SDK's connection state is process-wide: let this stream's stop finish before the next test's starts
        idleUntil { "closeChannel" in sent() || "register" !in sent() }
        // One more idle lets whatever follows closeChannel run before the signalling server goes
        // away.
        idle()
        server.signalling.shutdown()
        forgetWorkManager()
    }

    /** WorkManager keeps its instance in statics: none is left to the next test. */
    private fun forgetWorkManager() = listOf("sDefaultInstance", "sDelegatedInstance").forEach {
        // Both fields are private statics, so reflection opens them, and set takes null as its
        // receiver because a static field has no instance.
        WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
    }

    /** Taps the grid's tile [row] and starts the screen the app asks for, past the mobile-data tip. */
    private fun openPlayer(row: Int = 0): PlayerActivity {
        // single() fails the test unless exactly one DeviceFragment is attached, so the tab must
        // already be shown.
        val tab = main.get().supportFragmentManager.fragments.filterIsInstance<DeviceFragment>().single()
        val grid: RecyclerView = tab.childFragmentManager.fragments.filterIsInstance<PadGridFragment>().single().mBinding.rvList
        // findViewHolderForAdapterPosition returns null for a row that isn't laid out, so a far
        // row must be scrolled into view first (see the paging test). The tap goes to the tile's
        // v_click_view, not to the item root.
        grid.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<View>(R.id.v_click_view).performClick()
        // Robolectric records the app's startActivity instead of launching it; nextStartedActivity
        // takes that Intent, and setup() runs the new activity through create to resume.
        player = Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(main.get()).nextStartedActivity).setup()
        return pastMobileDataTip(player!!.get())
    }

    private fun pastMobileDataTip(activity: PlayerActivity): PlayerActivity {
        // Two idle rounds let the network tip appear; when it is visible, tapping tvConnect lets
        // play go on, and otherwise the activity is returned untouched.
        idle(2)
        if (activity.viewBinding.layoutNetworkTip.root.visibility == View.VISIBLE) activity.viewBinding.layoutNetworkTip.tvConnect.performClick()
        return activity
    }

    /**
     * Command codes in the order the server got them, with repeats kept, so count and distinct
     * work on it.
     */
    private fun sent() = server.signalling.received.map { it.getString("cmdCode") }

    @Test
    fun playsAPhoneFromItsTileToTheFirstFrame() {
        val activity = openPlayer()
        // The loading overlay going away is used throughout as the sign that the first frame
        // arrived.
        assertTrue(idleUntil { activity.viewBinding.flMountLoading.visibility == View.GONE })
        assertEquals(View.VISIBLE, activity.viewBinding.playView.visibility)
        assertEquals("Phone 01", activity.viewBinding.tvInstanceName.text.toString())
        // distinct() keeps first occurrences in order, so this checks the order of the first four
        // different commands while repeated sendCandidate messages don't matter.
        assertEquals(listOf("register", "startStream", "onSendSdp", "sendCandidate"), sent().distinct().take(4))
        // The first-frame timing goes to event tracking only after play has started, hence a
        // separate wait.
        assertTrue(idleUntil { server.events.any { it.name == "play_first_frame_time" } })
    }

    /** The error dialog the player shows once [done] holds: its text. */
    private fun errorShown(activity: PlayerActivity): String {
        // Waits for the CommonDialog to be attached before reading it; single() then fails if two
        // are shown at once.
        assertTrue(idleUntil { activity.supportFragmentManager.fragments.any { it is CommonDialog } })
        return activity.supportFragmentManager.fragments.filterIsInstance<CommonDialog>().single().binding.tvDescribe.text.toString()
    }

    @Test
    fun anExpiredPhoneIsRefused() {
        // Row 5 holds Phone 06, the expired one named in the expected text.
        val activity = openPlayer(5)
        assertEquals("Cloud phone Phone 06 has expired(10105)", errorShown(activity))
    }

    @Test
    fun losingControlOrIdlingEndsPlayWithADialog() {
        // Sets user 10001's no-use limit to 1, so the stream service ends the session after about
        // a second.
        MMKVUtil.encode("key_cphone_no_ops_time10001", 1)
        val activity = openPlayer()
        // Waiting for sendCandidate makes the idle second start only once the stream is being
        // negotiated.
        assertTrue(idleUntil { "sendCandidate" in sent() })
        Thread.sleep(1200) // the stream service counts a second without use on its own clock
        assertEquals("Disconnected after a long time without use(10101)", errorShown(activity))
        assertEquals(0, activity.playSDKManager.playState) // stopped (the SDK drops its socket right after queuing stopStream)
    }

    @Test
    fun anotherClientTakingControlEndsPlay() {
        val activity = openPlayer()
        assertTrue(idleUntil { activity.viewBinding.flMountLoading.visibility == View.GONE })
        // The pushed error carries code 10100; the dialog puts the code in parentheses after its
        // text.
        server.signalling.push(server.devices.phones[0].instanceId, "onError", "errCode" to 10100, "errorMsg" to "another client")
        assertEquals("This cloud phone is now controlled from another client(10100)", errorShown(activity))
    }

    @Test
    fun theSessionIsKeptAcrossARecreationAndDroppedOnLeaving() {
        openPlayer()
        assertTrue(idleUntil { player!!.get().viewBinding.flMountLoading.visibility == View.GONE })
        // The snapshot sits under the app's files dir and is checked both after the recreation and
        // after leaving.
        val snapshot = File(app.filesDir, "player_session/snapshot.json")
        // recreate() destroys the activity and builds a new one in the same controller, so
        // player!!.get() returns the new instance from here on.
        player!!.recreate()
        val activity = pastMobileDataTip(player!!.get())
        assertTrue(snapshot.exists())
        // A second register shows the rebuilt activity started its own stream again for the same
        // phone.
        assertTrue(idleUntil { sent().count { it == "register" } == 2 && activity.viewBinding.flMountLoading.visibility == View.GONE })
        assertEquals("Phone 01", activity.viewBinding.tvInstanceName.text.toString())
        Thread.sleep(500) // a tap within 500 ms of the last one on the same view is dropped
        // The top exit button opens a confirm dialog instead of leaving at once.
        activity.viewBinding.tvExitPlayerTop.performClick()
        idle(2)
        // Confirming the dialog is what finishes the activity and removes the snapshot checked
        // below.
        activity.supportFragmentManager.fragments.filterIsInstance<CommonDialog>().single().binding.tvConfirm.performClick()
        assertTrue(idleUntil { activity.isFinishing })
        assertTrue(!snapshot.exists())
        assertEquals(0, activity.playSDKManager.playState) // stopped (the SDK drops its socket right after queuing stopStream)
    }

    /** The player at its first frame with its menu open: the menu's list [id], laid out. */
    private fun menuList(activity: PlayerActivity, id: Int): RecyclerView {
        // The menu is only opened after the first frame, so its lists show the live session's
        // state.
        assertTrue(idleUntil { activity.viewBinding.flMountLoading.visibility == View.GONE })
        activity.viewBinding.tvMoreTop.performClick()
        idle(4)
        // measure(0, 0) followed by layout(0, 0, 1000, 1000) makes the RecyclerView bind its rows;
        // without it, findViewHolderForAdapterPosition returns null for every row.
        return activity.playerMenuDialog!!.requireView().findViewById<RecyclerView>(id).apply { measure(0, 0); layout(0, 0, 1000, 1000) }
    }

    @Test
    fun aClarityPickedInTheMenuIsSetOnThePhone() {
        val activity = openPlayer()
        // Row 2 of the clarity list is SD, as the toast shows; the server then records clarity 2
        // for the phone.
        menuList(activity, R.id.rv_list_definition).findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        assertTrue(idleUntil { toast() == "Quality changed to SD" })
        assertEquals(2, server.signalling.clarity[server.devices.phones[0].instanceId])
    }

    @Test
    fun autoClarityPicksFromTheAverageOfFiveCappedRoundTrips() {
        val activity = openPlayer()
        val phone = server.devices.phones[0].instanceId
        // Manual SD (2) is set first, so the later change to 3 can only come from the auto mode
        // under test.
        menuList(activity, R.id.rv_list_definition).findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        assertTrue(idleUntil { server.signalling.clarity[phone] == 2 })
        Thread.sleep(500) // past the menu button's double-tap filter
        // Row 0 of the clarity list is the auto mode.
        menuList(activity, R.id.rv_list_definition).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // 40, 50, 70, 80 and 1000 capped at 500 average 148: smooth (3), where the uncapped 248 would be top speed
        listOf(40, 50, 70, 80, 1000).forEach { (WebRtcStatsSummary.rtt as MutableLiveData).value = it }
        assertTrue(idleUntil { server.signalling.clarity[phone] == 3 })
    }

    @Test
    fun nextPlaysTheGridsNextPhone() {
        val activity = openPlayer()
        assertTrue(idleUntil { activity.viewBinding.flMountLoading.visibility == View.GONE })
        // The next button moves to the grid's following row, so Phone 02 is expected.
        activity.viewBinding.ivNextInstance.performClick()
        assertTrue(idleUntil { sent().count { it == "register" } == 2 && activity.viewBinding.flMountLoading.visibility == View.GONE })
        assertEquals("Phone 02", activity.viewBinding.tvInstanceName.text.toString())
        // The newest register message must name the second phone's instance id, which shows the
        // new stream targets it.
        assertEquals(server.devices.phones[1].instanceId, server.signalling.received.last { it.getString("cmdCode") == "register" }.getLong("insId"))
    }

    @Test
    fun nextOnTheGridsLastLoadedPhoneLoadsTheNextPage() {
        (8..67).forEach { server.devices.add(10001, "Phone %02d".format(it)) }
        val tab = main.get().supportFragmentManager.fragments.filterIsInstance<DeviceFragment>().single()
        // Reloads the tab's list so the grid sees the added phones before scrolling.
        tab.refreshInstances(false, 0L)
        idle()
        // Row 59 has to be scrolled into view, or openPlayer would find no view holder for it.
        tab.childFragmentManager.fragments.filterIsInstance<PadGridFragment>().single().mBinding.rvList.scrollToPosition(59)
        idle(2)
        val activity = openPlayer(59)
        assertTrue(idleUntil { activity.viewBinding.flMountLoading.visibility == View.GONE })
        // The player's list holds just the 60 phones loaded so far, and row 59 is Phone 60.
        assertEquals(listOf(60, "Phone 60"), listOf(activity.instanceBeanList.size, activity.viewBinding.tvInstanceName.text.toString()))
        // Going next from the last loaded phone makes the player load the remaining page, bringing
        // the list to all 67 and playing Phone 61.
        activity.viewBinding.ivNextInstance.performClick()
        assertTrue(idleUntil { activity.viewBinding.tvInstanceName.text.toString() == "Phone 61" && activity.viewBinding.flMountLoading.visibility == View.GONE })
        assertEquals(67, activity.instanceBeanList.size)
    }

    @Test
    fun aPhonePickedFromAGroupInTheSwitchDialogIsPlayed() {
        val activity = openPlayer()
        assertTrue(idleUntil { activity.viewBinding.flMountLoading.visibility == View.GONE })
        activity.viewBinding.rlSwitchInstance.performClick()
        assertTrue(idleUntil { activity.supportFragmentManager.fragments.any { it is ControlInstanceListDialog } })
        val list = activity.supportFragmentManager.fragments.filterIsInstance<ControlInstanceListDialog>().single().binding.expandableListView
        // Picks the first group with more than one phone, so that child index 1 exists below.
        val group = (0 until list.expandableListAdapter.groupCount).first { (list.expandableListAdapter.getGroup(it) as GroupBean).instanceCount > 1 }
        list.expandGroup(group)
        // The group's children load after expanding, so this waits for at least two before reading
        // them.
        assertTrue(idleUntil { list.expandableListAdapter.getChildrenCount(group) > 1 })
        val target = list.expandableListAdapter.getChild(group, 1) as InstanceBean
        // getChildView builds a fresh row view for child 1 (convertView null), and clicking it
        // triggers the switch.
        list.expandableListAdapter.getChildView(group, 1, false, null, list).performClick()
        assertTrue(idleUntil { sent().count { it == "register" } == 2 && activity.viewBinding.flMountLoading.visibility == View.GONE })
        assertEquals(target.instanceName, activity.viewBinding.tvInstanceName.text.toString())
    }

    @Test
    fun theLinesAreProbedAndAPickedLineReconnectsThroughItsGateway() {
        (WebRtcStatsSummary.lineRtt as MutableLiveData).value = ConcurrentHashMap()
        val activity = openPlayer()
        val phone = server.devices.phones[0].instanceId
        assertTrue(idleUntil { activity.viewBinding.flMountLoading.visibility == View.GONE })
        // The first stream goes through the default gateway, 127.0.0.1.
        assertEquals("127.0.0.1", server.signalling.gateway[phone])
        // Both lines, DEFAULT and CTCC, have to be probed before the dialog is opened.
        assertTrue(idleUntil { WebRtcStatsSummary.lineRtt.value!!.keys == setOf("DEFAULT", "CTCC") })
        activity.viewBinding.llNetwork.performClick()
        idle(4)
        // the dialog's own view: its list of lines
        val lines = (ShadowDialog.getLatestDialog().findViewById<ViewGroup>(androidx.appcompat.R.id.custom).getChildAt(0) as RecyclerView)
            .apply { measure(0, 0); layout(0, 0, 1000, 1000) }
        assertEquals(listOf("Default", "China Telecom"), (0..1).map { lines.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.tv_name).text.toString() })
        lines.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // Picking row 1 reconnects the stream through that line's gateway, which the server
        // records as localhost.
        assertTrue(idleUntil { server.signalling.gateway[phone] == "localhost" && activity.viewBinding.flMountLoading.visibility == View.GONE })
    }

    @Test
    fun clipboardTextGoesBothWaysUpTo3000Characters() {
        val activity = openPlayer()
        val phone = server.devices.phones[0].instanceId
        // Row 1 of the main menu opens the clipboard dialog.
        menuList(activity, R.id.menu_list).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertTrue(idleUntil { activity.supportFragmentManager.fragments.any { it is ClipboardDialog } })
        // A 3000-pixel-high layout makes both slots 0 and 1 bind, so send() can reach either one.
        val slots = activity.supportFragmentManager.fragments.filterIsInstance<ClipboardDialog>().single().binding.clipRecyview.apply { measure(0, 0); layout(0, 0, 1000, 3000) }
        // Types the text into a slot's field and taps that slot's send button.
        fun send(slot: Int, text: String) = slots.findViewHolderForAdapterPosition(slot)!!.itemView.run {
            findViewById<EditText>(R.id.edit_text).setText(text)
            findViewById<View>(R.id.send_data_btn).performClick()
        }
        send(0, "hello cloud")
        assertTrue(idleUntil { server.signalling.clipboard[phone] == "hello cloud" })
        // 3001 characters is one more than the limit, so it is refused with a toast and the server
        // keeps the earlier text.
        send(1, "x".repeat(3001))
        idle()
        assertEquals("At most 3000 characters can be sent", toast())
        assertEquals("hello cloud", server.signalling.clipboard[phone])
        // Text from the phone comes as a systemEvent whose opType is spelled as shown; resultCode
        // 0 lets it through to the device clipboard.
        server.signalling.push(phone, "systemEvent", "data" to JSONObject().put("opType", "clipboardChanaged").put("resultCode", 0).put("clipData", "from the phone"))
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        assertTrue(idleUntil { clipboard.primaryClip?.getItemAt(0)?.text?.toString() == "from the phone" })
    }

    @Test
    fun navigationKeysVolumeAndShakeReachThePhone() {
        val activity = openPlayer()
        assertTrue(idleUntil { activity.viewBinding.flMountLoading.visibility == View.GONE })
        // Back, home and recent are tapped in that order, then volume up is pressed as a key.
        listOf(activity.viewBinding.ivBack, activity.viewBinding.ivHome, activity.viewBinding.ivRecent).forEach { it.performClick() }
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        fun keys() = server.signalling.received.filter { it.getString("cmdCode") == "keyEvent" }.map { it.getJSONObject("params").run { getInt("scanCode") to getInt("action") } }
        // Each press gives two keyEvent commands, so four presses make the eight this waits for.
        assertTrue(idleUntil { keys().size == 8 })
        // Each scan code comes with action 1 and then 0, in the order the keys were pressed.
        assertEquals(listOf(158, 172, 139, 115).flatMap { listOf(it to 1, it to 0) }, keys())
        // Row 2 of the main menu starts the shake.
        menuList(activity, R.id.menu_list).findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        // a shake is a run of accelerometer samples, 250 ms apart
        assertTrue(idleUntil { sent().count { it == "sensor" } >= 2 })
        // The first sensor message has type 0, the accelerometer samples that make up a shake.
        assertEquals(0, server.signalling.received.first { it.getString("cmdCode") == "sensor" }.getJSONObject("params").getInt("type"))
    }

    @Test
    fun theMenuHidesTheNavigationBarSwitchesShowModeMutesAndFloats() {
        val activity = openPlayer()
        // Top bar first, then bottom bar, read fresh on each call.
        val bars = { listOf(activity.viewBinding.topLayout.visibility, activity.viewBinding.bottomLayout.visibility) }
        // Opens the menu again for each tap. A negative row means clicking the view [id] in the
        // menu dialog; otherwise the list row is clicked and id is ignored.
        fun tap(id: Int, row: Int = -1) {
            Thread.sleep(500) // past the menu button's double-tap filter
            val menu = menuList(activity, R.id.menu_list)
            (if (row < 0) activity.playerMenuDialog!!.requireView().findViewById(id) else menu.findViewHolderForAdapterPosition(row)!!.itemView).performClick()
            idle(4)
        }
        // At the start only the bottom bar is shown.
        assertEquals(listOf(View.GONE, View.VISIBLE), bars())
        // Hiding the navigation hides the bottom bar as well.
        tap(R.id.ll_navigation)
        assertEquals(listOf(View.GONE, View.GONE), bars())
        // The first show-mode toggle brings both bars up, and the second goes back to bottom only.
        tap(R.id.toggle_model)
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), bars())
        tap(R.id.toggle_model)
        assertEquals(listOf(View.GONE, View.VISIBLE), bars())
        tap(0, row = 3) // sound off
        Thread.sleep(500)
        val voice = menuList(activity, R.id.menu_list).findViewHolderForAdapterPosition(3)!!.itemView.findViewById<View>(R.id.icon_img)
        // The sound row's icon tag reads true once sound has been turned off.
        assertEquals(true, voice.tag)
        activity.playerMenuDialog!!.dismiss()
        // Overlay permission is granted, so the floating window is allowed to show.
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true)
        tap(0, row = 0) // floating window
        assertTrue(activity.isShowFloatWindow())
        // Pausing and stopping puts the activity in the background, where the floating window must
        // still follow the stream.
        player!!.pause().stop() // moved to the back: the floating window's round trip still follows the stream
        // single() requires exactly one PlayerFloatView among the windows.
        val float = windows().filterIsInstance<com.talbera.device.widget.PlayerFloatView>().single()
        (WebRtcStatsSummary.rtt as MutableLiveData).value = 42
        assertEquals("42ms", float.text.toString())
        // Tapping the float starts PlayerActivity again, and bringing it back to the front takes
        // the float away.
        float.performClick()
        assertEquals(PlayerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        player!!.restart().resume()
        assertTrue(!activity.isShowFloatWindow())
    }

    @Test
    fun controlIsTakenBackFromTheSharingPartyOrLost() {
        val activity = openPlayer()
        val phone = server.devices.phones[0].instanceId
        assertTrue(idleUntil { activity.viewBinding.flMountLoading.visibility == View.GONE })
        // Status 1 shows a dialog saying the shared-with party is using the phone.
        server.signalling.push(phone, "permissionStatus", "status" to 1)
        assertEquals("This cloud phone is being used by the person you shared it with.", errorShown(activity))
        // Confirming asks for control back, which the server records as control 1.
        activity.supportFragmentManager.fragments.filterIsInstance<CommonDialog>().single().binding.tvConfirm.performClick()
        assertTrue(idleUntil { server.signalling.control[phone] == 1 })
        // Status 3 leaves the user watching without control: a dialog offers to keep watching, and
        // the play view takes no input.
        server.signalling.push(phone, "permissionStatus", "status" to 3)
        assertTrue(idleUntil { activity.supportFragmentManager.fragments.filterIsInstance<CommonDialog>().any { it.binding.tvConfirm.text == activity.getString(R.string.device_continue_watch) } })
        assertTrue(!activity.playSDKManager.isPlayViewEnabled())
        // without control, no key goes to the phone
        activity.viewBinding.ivBack.performClick()
        // Without control, a navigation tap only shows a toast and sends no keyEvent.
        assertEquals(activity.getString(R.string.device_no_control), toast())
        assertTrue("keyEvent" !in sent())
    }

    @Test
    fun aPlayErrorIsReportedToEventTracking() {
        // The expired Phone 06 produces the error that is reported.
        val activity = openPlayer(5)
        errorShown(activity)
        assertTrue(idleUntil { server.events.any { it.name == "play_error" } })
        // The event's msg field is a JSON string carrying the instance id and the error code.
        val report = JSONObject(server.events.single { it.name == "play_error" }.fields.getValue("msg"))
        assertEquals(server.devices.phones[5].instanceId, report.getLong("instanceId"))
        assertEquals(10105, report.getInt("errorCode"))
    }

    @Test
    fun anAgreedMicrophoneRequestSendsAacFramesUntilStopped() {
        val activity = openPlayer()
        val phone = server.devices.phones[0].instanceId
        assertTrue(idleUntil { activity.viewBinding.flMountLoading.visibility == View.GONE })
        // RECORD_AUDIO is granted before the request arrives, so the microphone can start.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        // the device's AAC encoder
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(1 shl 16, 1 shl 16) { input, output -> output.put(input) })
        // The phone asks for mono, 44100 Hz, 16-bit audio in mode 1.
        server.signalling.push(phone, "startAV", "mode" to 1, "channel" to 1, "sampleRate" to 44100, "sampleWidth" to 16)
        // Waits both for the reply to the request and for the first media frames.
        assertTrue(idleUntil { "onStartAV" in sent() && server.signalling.media.isNotEmpty() })
        // Every frame recorded by the server carries the same value, 10.
        assertEquals(listOf(10), server.signalling.media.distinct())
        server.signalling.push(phone, "stopAV", "mode" to 1)
        assertTrue(idleUntil { "onStopAV" in sent() })
        idle()
        // Frame count after stopping: a further idle must not add any more.
        val frames = server.signalling.media.size
        idle()
        assertEquals(frames, server.signalling.media.size)
    }

    @Test
    fun aSensorRequestIsRefusedWithItsSwitchOffAndAgreedOnceGranted() {
        val activity = openPlayer()
        val phone = server.devices.phones[0].instanceId
        assertTrue(idleUntil { activity.viewBinding.flMountLoading.visibility == View.GONE })
        val sensors = activity.getSystemService(SensorManager::class.java)
        // A gyroscope is added to the shadow sensor manager so that type 4 can be served.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE))
        // User 10001's sensor switch is off, so the first request must be refused with a dialog.
        MMKVUtil.encode("switch_permission_focus_induction10001", false)
        server.signalling.push(phone, "startSensors", "type" to 4)
        assertEquals(activity.getString(R.string.device_gravity_sensor_permissions_not_enabled), errorShown(activity))
        // A refused request sends no reply at all.
        assertTrue("onStartSensors" !in sent())
        MMKVUtil.encode("switch_permission_focus_induction10001", true)
        // With the switch on and ACTIVITY_RECOGNITION granted, the same request is accepted.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACTIVITY_RECOGNITION)
        server.signalling.push(phone, "startSensors", "type" to 4)
        assertTrue(idleUntil { "onStartSensors" in sent() })
        // The accepting reply has reason 0.
        assertEquals(0, server.signalling.received.last { it.getString("cmdCode") == "onStartSensors" }.getJSONObject("params").getInt("reason"))
        // the gyroscope's samples then go to the phone
        val gyroscope = sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
        // One gyroscope sample with x = 0.5 is sent to the app's listeners.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyroscope, floatArrayOf(0.5f, 0f, 0f)).setTimestamp(1).build())
        assertTrue(idleUntil { "sensor" in sent() })
        // The sample reaches the phone as sensor type 4 with x unchanged.
        assertEquals(listOf(4, 0.5), server.signalling.received.first { it.getString("cmdCode") == "sensor" }.getJSONObject("params").run { listOf(getInt("type"), getDouble("x")) })
    }
}
