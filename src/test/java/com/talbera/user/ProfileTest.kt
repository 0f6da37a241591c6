package com.talbera.user

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.luck.picture.lib.basic.PictureSelectorSupporterActivity
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.config.SelectorProviders
import com.talbera.basic.dialog.PictureSelectorDialog
import com.talbera.user.activity.PersonalInfoActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import standin.users
import java.io.File

class ProfileTest : UserTestBase() {

    private fun personalInfo(mail: String = "demo@example.com"): PersonalInfoActivity {
        logIn()
        return open(PersonalInfoActivity::class.java).also { idleUntil { it.findViewById<TextView>(R.id.tv_email).text == mail } }
    }

    @Test
    fun nicknameIsEditedOnItsOwnScreen() {
        val activity = personalInfo()
        assertEquals("Demo", activity.findViewById<TextView>(R.id.tv_nickname).text)
        activity.findViewById<View>(R.id.ll_user_nickname).performClick()
        val modify = next(activity)
        modify.findViewById<EditText>(R.id.et_nickname).setText("Ann")
        modify.findViewById<View>(R.id.tv_function).performClick()
        idleUntil { modify.isFinishing }
        assertEquals("Ann", server.accounts.getValue(10001L).nickname)
    }

    @Test
    fun pickedAvatarIsUploaded() {
        val activity = personalInfo()
        activity.findViewById<View>(R.id.ll_user_icon).performClick()
        idleUntil { true }
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<PictureSelectorDialog>().single()
        dialog.binding.tvAlbum.performClick()
        idleUntil { true }
        assertEquals(PictureSelectorSupporterActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // the picker hands back the cropped picture
        val picture = File(activity.cacheDir, "avatar.jpg").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        SelectorProviders.getInstance().selectorConfig.onResultCallListener
            .onResult(arrayListOf(LocalMedia.generateLocalMedia(activity, picture.path).apply { cutPath = picture.path; isCut = true }))
        idleUntil { server.users.profiles.getValue(10001L).photo.isNotEmpty() }
        assertTrue(server.users.profiles.getValue(10001L).photo.startsWith("/standin/img/avatar-10001"))
    }

    @Test
    fun mailAddressIsBoundWithItsCode() {
        server.users.profiles.getValue(10001L).mail = ""
        val activity = personalInfo("Not bound yet")
        activity.findViewById<View>(R.id.ll_user_email).performClick()
        val bind = next(activity)
        bind.findViewById<EditText>(R.id.et_account).setText("ann@example.com")
        bind.findViewById<View>(R.id.tv_submit).performClick()
        assertEquals(bind.getString(com.talbera.basic.R.string.basic_enter_captcha), toast())
        bind.findViewById<View>(R.id.tv_get_code).performClick()
        idleUntil { "ann@example.com" in server.users.codes }
        bind.findViewById<EditText>(R.id.et_code).setText(server.users.codes.getValue("ann@example.com"))
        Thread.sleep(500)
        bind.findViewById<View>(R.id.tv_submit).performClick()
        idleUntil { bind.isFinishing }
        assertEquals("ann@example.com", server.users.profiles.getValue(10001L).mail)
    }
}
