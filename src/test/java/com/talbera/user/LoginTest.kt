package com.talbera.user

import android.view.View
import com.talbera.basic.data.DataManager
import com.talbera.basic.dialog.ImageVerifyCodeDialog
import com.talbera.libutil.commonutil.MMKVUtil
import com.talbera.user.activity.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import standin.CloudApiStandIn
import standin.users
import androidx.appcompat.app.AlertDialog
import com.talbera.user.dialog.DiyHostDialog
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.umocloudcn.cphone.wxapi.WXEntryActivity
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

class LoginTest : UserTestBase() {

    /**
     * Opens the login screen and clicks fl_check_box before any login button is used.
     */
    private fun login(): LoginActivity = open(LoginActivity::class.java).also {
        it.findViewById<View>(R.id.fl_check_box).performClick()
    }

    @Test
    fun passwordLoginAsksForTheImageCaptchaAfterFailures() {
        val activity = login()
        val page = activity.findViewById<View>(R.id.layout_login_password)
        page.findViewById<android.widget.EditText>(R.id.act_username).setText("13800000001")
        val password = page.findViewById<android.widget.EditText>(R.id.et_password)
        val button = page.findViewById<View>(R.id.tv_login_of_password)
        repeat(2) {
            password.setText("wrong1234")
            button.performClick()
            idleUntil { toast() == "wrong account or password" }
            assertEquals("wrong account or password", toast())
            Thread.sleep(500)
        }
        // After the two failures the right password alone does not sign in: an
        // ImageVerifyCodeDialog appears first.
        password.setText("demo1234")
        button.performClick()
        idleUntil { activity.supportFragmentManager.fragments.any { it is ImageVerifyCodeDialog } }
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<ImageVerifyCodeDialog>().single()
        idleUntil { server.users.captchas.isNotEmpty() }
        dialog.binding.etCode.setText(server.users.captchas.values.single())
        dialog.binding.tvConfirm.performClick()
        idleUntil { activity.isFinishing }
        assertEquals(10001L, MMKVUtil.decodeLong("userId", 0L))
        assertEquals("com.talbera.app.activity.MainActivity", shadowOf(activity).nextStartedActivity.component!!.className)
        // Exactly one user row, for the number used, is stored locally after login.
        assertEquals(listOf("13800000001"), DataManager.queryUserInfoFromDatabase(activity).map { it.username })
        idleUntil { com.talbera.basic.global.GlobalData.userInfo != null } // the side menu and the transfer read it without the me tab
        assertEquals("M10001", com.talbera.basic.global.GlobalData.userInfo?.memberCode)
    }

    @Test
    fun emptyAccountIsRefused() {
        val activity = login()
        // Pressing login with no account typed gives the account-rule toast.
        activity.findViewById<View>(R.id.tv_login_of_password).performClick()
        idleUntil { toast() != null }
        assertEquals(activity.getString(R.string.user_check_account_rule), toast())
    }

    @Test
    fun codeLoginRegistersTheNumberAndTakesOnlyTheSentCode() {
        val activity = login()
        // Switches to the phone page; after the code is requested the captcha layout shows and
        // resend starts disabled.
        activity.findViewById<View>(R.id.iv_login_mobile).performClick()
        activity.findViewById<android.widget.EditText>(R.id.et_username_of_phone).setText("13900000002")
        activity.findViewById<View>(R.id.tv_login_of_mobile).performClick()
        idleUntil { activity.findViewById<View>(R.id.layout_login_captcha).isShown }
        assertFalse(activity.findViewById<View>(R.id.tv_resend).isEnabled)
        val code = server.users.codes.getValue("13900000002")
        val input = activity.findViewById<android.widget.EditText>(R.id.et_captcha)
        // Types a code that surely differs from the sent one: if the sent code is 123456 it types
        // 654321, otherwise 123456.
        input.setText(if (code == "123456") "654321" else "123456")
        activity.findViewById<View>(R.id.tv_login_of_captcha).performClick()
        idleUntil { toast() != null }
        assertEquals("wrong or expired code", toast())
        // The wrong attempt leaves the sent code stored, so the right one still works after it.
        assertEquals(code, server.users.codes["13900000002"])
        input.setText(code)
        Thread.sleep(500)
        activity.findViewById<View>(R.id.tv_login_of_captcha).performClick()
        idleUntil { activity.isFinishing }
        assertEquals("13900000002", server.users.profiles.getValue(MMKVUtil.decodeLong("userId", 0L)).mobile)
    }

    @Test
    fun wechatCodeLogsIn() {
        val activity = login()
        activity.findViewById<View>(R.id.iv_login_wechat).performClick()
        // The first tap only reports that WeChat is not installed, as the test device has no such
        // package.
        assertEquals(activity.getString(R.string.user_wechat_not_installed), toast())
        server.users.thirdPartyCodes["wx-code-1"] = "openid-1"
        // WeChat answers its entry activity with the code it gave
        Robolectric.buildActivity(WXEntryActivity::class.java).get().onResp(SendAuth.Resp().apply { code = "wx-code-1" })
        idleUntil { activity.isFinishing }
        assertEquals(server.users.thirdPartyUsers["WECHAT:openid-1"], MMKVUtil.decodeLong("userId", 0L))
    }

    @Test
    fun diyHostPointsRequestsAtTheGivenHost() {
        val other = CloudApiStandIn()
        val url = other.start()
        val activity = login()
        activity.baseViewBinding.layoutToolbar.tvTitle.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 4, 4)
        idleUntil()
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<DiyHostDialog>().single()
        dialog.binding.etHost.setText(url.substringBeforeLast(':'))
        dialog.binding.etPort.setText(url.substringAfterLast(':'))
        dialog.binding.tvConfirm.performClick()
        idleUntil()
        assertEquals(4, MMKVUtil.decodeInt("debugHostUrlMode", 0))
        assertTrue(activity.baseViewBinding.layoutToolbar.tvTitle.text.endsWith("(DIY环境)"))
        activity.findViewById<android.widget.EditText>(R.id.act_username).setText("13800000001")
        activity.findViewById<android.widget.EditText>(R.id.et_password).setText("demo1234")
        activity.findViewById<View>(R.id.tv_login_of_password).performClick()
        idleUntil { activity.isFinishing }
        assertEquals(1, other.tokens.size)
        assertEquals(0, server.tokens.size)
        other.shutdown()
    }
}
