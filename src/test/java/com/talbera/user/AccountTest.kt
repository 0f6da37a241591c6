package com.talbera.user

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.talbera.app.activity.MainActivity
import com.talbera.basic.data.DataManager
import com.talbera.basic.data.db.room.entity.UserEntity
import com.talbera.bizlibrary.dialog.CommonDialog
import com.talbera.libutil.commonutil.MMKVUtil
import com.talbera.user.activity.PersonalInfoActivity
import com.talbera.user.fragment.MeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import standin.users

class AccountTest : UserTestBase() {

    /**
     * Presses the confirm button of the one CommonDialog showing in activity.
     */
    private fun confirm(activity: androidx.fragment.app.FragmentActivity) {
        idleUntil { true }
        // Looks through the top-level fragments and each one's child fragments, so a dialog shown
        // from inside a fragment is found too; single() fails the test if there is no CommonDialog
        // or more than one.
        val dialog = activity.supportFragmentManager.fragments.flatMap { listOf(it) + it.childFragmentManager.fragments }
            .filterIsInstance<CommonDialog>().single()
        dialog.binding.tvConfirm.performClick()
    }

    @Test
    fun accountIsCancelledWithTheSmsCode() {
        logIn()
        // Stores a local user row with id 10001 and the number 13800000001, so the personal-info
        // screen has a stored user whose number the next wait can look for.
        DataManager.insertNewUserIntoDataBase(org.robolectric.RuntimeEnvironment.getApplication(),
            UserEntity(10001L, "13800000001", "", "", "", "ACCOUNT_PASSWORD", 0L))
        val info = open(PersonalInfoActivity::class.java)
        idleUntil { info.findViewById<TextView>(R.id.tv_mobile_phone).text == "13800000001" }
        info.findViewById<View>(R.id.ll_account_management).performClick()
        val manage = next(info)
        assertEquals("M10001", manage.findViewById<TextView>(R.id.tv_member_code).text)
        manage.findViewById<View>(R.id.ll_write_off).performClick()
        val writeOff = next(manage) as androidx.fragment.app.FragmentActivity
        writeOff.findViewById<View>(R.id.tv_confirm).performClick()
        // Confirming with the code field still empty gives the enter-captcha toast.
        assertEquals(writeOff.getString(com.talbera.basic.R.string.basic_enter_captcha), toast())
        writeOff.findViewById<View>(R.id.tv_get_verify_code).performClick()
        idleUntil { "13800000001" in server.users.codes }
        writeOff.findViewById<EditText>(R.id.et_verify_code).setText(server.users.codes.getValue("13800000001"))
        idleUntil { true }
        writeOff.findViewById<View>(R.id.tv_confirm).performClick()
        confirm(writeOff)
        idleUntil { 10001L !in server.accounts }
        idleUntil { true }
        // decodeLong returns the given default 0 when the key is gone, so 0 means no user id is
        // stored.
        assertEquals(0L, MMKVUtil.decodeLong("userId", 0L))
        assertEquals(emptyList<UserEntity>(), DataManager.queryUserInfoFromDatabase(writeOff))
        assertEquals("com.talbera.user.activity.LoginActivity", shadowOf(writeOff).nextStartedActivity.component!!.className)
    }

    @Test
    fun meTabShowsTheUserAndLogsOut() {
        logIn()
        server.addMessage(10001L, "Hello", "A new message.")
        val main = open(MainActivity::class.java)
        idleUntil { main.supportFragmentManager.fragments.any { it is MeFragment && it.view?.findViewById<TextView>(R.id.tv_nickname)?.text == "Demo" } }
        val me = main.supportFragmentManager.fragments.filterIsInstance<MeFragment>().single()
        val tabs = main.findViewById<View>(R.id.tab_layout).findViewById<com.google.android.material.tabs.TabLayout>(R.id.tl_tab_bar)
        tabs.getTabAt(tabs.tabCount - 1)!!.select() // the me tab, last; pages off screen are not resumed
        idleUntil { me.mBinding.tvUnread.isShown }
        assertEquals(server.messages.count { it.userId == 10001L && !it.read }.toString(), me.mBinding.tvUnread.text)
        me.mBinding.tvLogout.performClick()
        confirm(main)
        idleUntil { server.tokens.isEmpty() }
        idleUntil { true }
        assertEquals(0L, MMKVUtil.decodeLong("userId", 0L))
        assertFalse(me.mBinding.tvLogout.isShown)
        // Drains every intent main started; the last one aimed at LoginActivity must carry from =
        // "logout".
        val started = generateSequence { shadowOf(main).nextStartedActivity }.toList()
        assertEquals("logout", started.last { it.component?.className?.endsWith("LoginActivity") == true }.getStringExtra("from"))
    }

    @Test
    fun meTabRowsOpenTheOrdersEachPreferenceAndThePreInstallGroups() {
        logIn()
        val main = open(MainActivity::class.java)
        val me = main.supportFragmentManager.fragments.filterIsInstance<MeFragment>().single().mBinding
        // Empties the queue of intents started while opening main, so only the rows' clicks are
        // counted below.
        generateSequence { shadowOf(main).nextStartedActivity }.toList()
        listOf(me.llOrder, me.llPlayerImageQuality, me.llPreviewDefinition, me.llPreviewShow, me.llNoActionDisconnectControl, me.llLanguage, me.llPreInstall)
            .forEach { it.performClick() }
        // The sequence hands back the newest intent first, so reversed() restores click order; a
        // missing "from" extra prints as "null" in the template.
        assertEquals(listOf("OrderListActivity null", "SettingsSwitchActivity player_image_quality", "SettingsSwitchActivity preview_definition",
            "SettingsSwitchActivity preview_show", "SettingsSwitchActivity no_action_disconnect_control", "SettingsSwitchActivity language",
            "OptPreInstallGroupManageActivity null"),
            generateSequence { shadowOf(main).nextStartedActivity }.map { "${it.component!!.className.substringAfterLast('.')} ${it.getStringExtra("from")}" }.toList().reversed())
    }
}
