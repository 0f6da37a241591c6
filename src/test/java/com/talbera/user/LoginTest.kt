package com.talbera.user

import android.view.View
import com.talbera.basic.data.DataManager
import com.talbera.basic.dialog.ImageVerifyCodeDialog
import com.talbera.libutil.commonutil.MMKVUtil
import com.talbera.user.activity.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import standin.users

class LoginTest : UserTestBase() {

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
        assertEquals(listOf("13800000001"), DataManager.queryUserInfoFromDatabase(activity).map { it.username })
    }

    @Test
    fun emptyAccountIsRefused() {
        val activity = login()
        activity.findViewById<View>(R.id.tv_login_of_password).performClick()
        idleUntil { toast() != null }
        assertEquals(activity.getString(R.string.user_check_account_rule), toast())
    }
}
