package com.talbera.user

import android.view.View
import android.widget.EditText
import com.talbera.user.activity.ChangePasswordActivity
import com.talbera.user.activity.LoginActivity
import com.talbera.user.activity.SetPasswordActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import standin.users

class PasswordTest : UserTestBase() {

    /**
     * Sets the text of each EditText found by id, in the order given.
     */
    private fun type(activity: android.app.Activity, vararg fields: Pair<Int, String>) =
        fields.forEach { (id, text) -> activity.findViewById<EditText>(id).setText(text) }

    @Test
    fun forgottenPasswordIsResetWithTheMailCode() {
        // No logIn here: the base class clears the user before each test.
        val login = open(LoginActivity::class.java)
        login.findViewById<View>(R.id.tv_forgot_password).performClick()
        val reset = next(login)
        type(reset, R.id.et_account to "demo@example.com")
        reset.findViewById<View>(R.id.tv_get_code).performClick()
        // Codes are keyed by the mail address they were sent to.
        idleUntil { "demo@example.com" in server.users.codes }
        type(reset, R.id.et_code to server.users.codes.getValue("demo@example.com"),
            R.id.et_password to "newpass123", R.id.et_confirm_password to "newpass123")
        reset.findViewById<View>(R.id.tv_submit).performClick()
        idleUntil { reset.isFinishing }
        // The reset mail belongs to user 10001, whose stored password becomes the new one.
        assertEquals("newpass123", server.users.profiles.getValue(10001L).password)
    }

    @Test
    fun changePasswordChecksTheCurrentOneThenReturnsToLogin() {
        logIn()
        val activity = open(ChangePasswordActivity::class.java)
        type(activity, R.id.et_old_password to "wrong1234", R.id.et_password to "changed123", R.id.et_confirm_password to "changed123")
        activity.findViewById<View>(R.id.tv_change_password).performClick()
        idleUntil { toast() != null }
        assertEquals("the current password is wrong", toast())
        // Only the current password is retyped; the new ones are still in their fields.
        type(activity, R.id.et_old_password to "demo1234")
        Thread.sleep(500)
        activity.findViewById<View>(R.id.tv_change_password).performClick()
        idleUntil { activity.isFinishing }
        assertEquals("changed123", server.users.profiles.getValue(10001L).password)
        // A successful change starts LoginActivity with from = "change_password".
        val login = shadowOf(activity).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertEquals("change_password", login.getStringExtra("from"))
    }

    @Test
    fun firstPasswordIsSetAndMismatchRefused() {
        logIn()
        server.users.profiles.getValue(10001L).password = null
        val activity = open(SetPasswordActivity::class.java)
        type(activity, R.id.act_psw to "first1234", R.id.act_psw_affirm to "first12345")
        activity.findViewById<View>(R.id.tv_set_psw).performClick()
        // The mismatch toast is read with no wait after the click, since the two fields are
        // compared on the screen.
        assertEquals(activity.getString(R.string.user_password_and_confirm_inconsistent), toast())
        type(activity, R.id.act_psw_affirm to "first1234")
        idleUntil { true }
        activity.findViewById<View>(R.id.tv_set_psw).performClick()
        idleUntil { activity.isFinishing }
        assertEquals("first1234", server.users.profiles.getValue(10001L).password)
    }
}
