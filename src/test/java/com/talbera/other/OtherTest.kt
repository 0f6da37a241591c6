/*
 * Drives the settings-switch and instance-permission screens through GlobalJumpUtil launches and
 * checks what they store through MMKVUtil and SettingUtil. Each settings case opens a screen for a
 * source key, follows to the activity it started and taps rows by their 1-based resource names.
 * The permission cases read the RecyclerView's PermissionSwitchRow data and toggle its switches. A
 * failed load is produced by shutting the server down before the screen opens.
 */
package com.talbera.other

import android.view.View
import android.widget.CheckBox
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.talbera.app.AppTestBase
import com.talbera.basic.global.GlobalData
import com.talbera.basic.global.GlobalJumpUtil
import com.talbera.basic.helper.SettingUtil
import com.talbera.bizlibrary.adapter.BaseRvAdapter2
import com.talbera.libutil.commonutil.MMKVUtil
import com.talbera.other.adapter.PermissionSwitchRow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Local preferences and instance permissions, as the app opens their screens. */
@RunWith(RobolectricTestRunner::class)
class OtherTest : AppTestBase() {
    @Before
    fun loggedIn() {
        logIn()
        GlobalData.isToggleLogin = false
    }

    /**
     * Launches the switch screen for the given key and returns the activity it started, as
     * follow() yields it; the launch call's own result is dropped.
     */
    private fun settings(from: String) = GlobalJumpUtil.launchSettingsSwitch(app, from).let { follow() }

    /**
     * Rows are found by resource name, so pick(2) clicks the view with id ll_switch2;
     * getIdentifier gives 0 for an unknown name, and the lookup then fails.
     */
    private fun FragmentActivity.pick(row: Int) = findViewById<View>(resources.getIdentifier("ll_switch$row", "id", packageName)).performClick()

    /**
     * Returns the numbers, 1 to 5, of the rows whose cb_switchN box is checked, so a single
     * selected row gives a one-element list such as [3].
     */
    private fun FragmentActivity.checked() = (1..5).filter { findViewById<CheckBox>(resources.getIdentifier("cb_switch$it", "id", packageName)).isChecked }

    @Test
    fun localPreferences() {
        // A per-phone value of 0 is stored for user 10001 and instance 501, yet it does not decide
        // the row shown: row 3 is checked when the screen opens.
        MMKVUtil.encode("player_image_quality_instance_config10001501", 0)
        val quality = settings("player_image_quality")
        assertEquals(listOf(3), quality.checked())
        quality.pick(4)
        assertEquals(listOf(4), quality.checked())
        // the choice holds for every cloud phone, per-phone choices go
        assertEquals(3, SettingUtil.getInstancePlayerImageQuality(10001, 501))
        // Row 4 is reported back as index 3, so the returned indexes are one lower than the row
        // numbers.
        assertEquals(3, shadowOf(quality).resultIntent.getIntExtra("index", -1))
        settings("preview_definition").pick(2)
        assertTrue(SettingUtil.getPreviewQuality() in 41..89) // normal: between the default's 40 and HD's 90
        settings("preview_definition").pick(3)
        assertEquals(90, SettingUtil.getPreviewQuality())
        settings("preview_show").pick(2)
        assertEquals(1, SettingUtil.getPreviewShowType())
        settings("no_action_disconnect_control").pick(2)
        // Row 2 of the idle-disconnect choice is stored as 1200, under a key that ends in the user
        // id.
        assertEquals(1200, MMKVUtil.decodeInt("key_cphone_no_ops_time10001", 0))
        // a new language is stored and restarts into the main screen (LanguageUtil's codes are blank in the source)
        val language = settings("language")
        language.pick(2)
        assertEquals("zh-CN", MMKVUtil.decodeString("client_language"))
        assertTrue(language.isFinishing)
        assertEquals("com.talbera.app.activity.MainActivity", shadowOf(language).nextStartedActivity.component!!.className)
    }

    @Test
    fun instancePermissionsPerGroupAndPhone() {
        GlobalJumpUtil.launchInstancePermission(app, "camera")
        val screen = follow()
        val list = screen.findViewById<RecyclerView>(R.id.rv_list)
        @Suppress("UNCHECKED_CAST")
        val rows = (list.adapter as BaseRvAdapter2<PermissionSwitchRow>).data.orEmpty()
        assertEquals(listOf("Work (2)", "Phone 01", "Phone 02", "Games (3)", "Phone 03", "Phone 04", "Phone 06", "Default (2)", "Phone 05", "Phone 07"), rows.map { it.name })
        // Scrolls the row into view and idles so its view holder is bound before the switch is
        // read; the !! fails if the row is not laid out.
        fun switch(position: Int): SwitchCompat {
            list.scrollToPosition(position)
            idle(2)
            return list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById(R.id.sw_permission)
        }
        // a phone's own switch counts once its group's is off
        assertFalse(switch(6).isEnabled)
        // Position 3 is the Games header. Clicking it turns its stored camera switch off, which
        // enables position 6, Phone 06 inside Games.
        switch(3).performClick()
        idle()
        assertFalse(MMKVUtil.decodeBoolean("switch_permission_camera100012", true))
        assertTrue(switch(6).isEnabled)
        switch(6).performClick()
        // Phone 06's own switch is stored under its key, while the key checked next, which this
        // click does not touch, keeps its default of true.
        assertFalse(MMKVUtil.decodeBoolean("switch_permission_camera10001106", true))
        assertTrue(MMKVUtil.decodeBoolean("switch_permission_camera10001104", true))
        // The all-phones switch in layout_all writes a key that ends in the user id alone.
        screen.findViewById<View>(R.id.layout_all).findViewById<View>(R.id.sw_permission).performClick()
        assertFalse(MMKVUtil.decodeBoolean("switch_permission_camera10001", true))
    }

    @Test
    fun instancePermissionsShowAFailedLoad() {
        // Stopping the server before launch makes the microphone list fail to load, and idle(20)
        // gives the failure time to reach the status layout.
        server.shutdown()
        GlobalJumpUtil.launchInstancePermission(app, "microphone")
        val screen = follow()
        idle(20)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.layout_status).visibility)
        assertTrue(screen.findViewById<android.widget.TextView>(R.id.tv_status_tips).text.isNotEmpty())
    }
}
