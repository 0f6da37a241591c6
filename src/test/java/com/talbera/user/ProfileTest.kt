package com.talbera.user

import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.graphics.Bitmap
import androidx.recyclerview.widget.RecyclerView
import com.yalantis.ucrop.UCropActivity
import org.robolectric.Robolectric
import com.talbera.basic.dialog.PictureSelectorDialog
import com.talbera.user.activity.PersonalInfoActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import standin.MediaStoreStandIn
import standin.users
import java.io.File

class ProfileTest : UserTestBase() {

    /**
     * mail is the email row's text to wait for: the stored address, or the unbound label when the
     * test cleared it.
     */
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
    fun pickedAvatarIsCroppedAndUploaded() {
        // a 400 x 300 photo in the device's gallery
        val photo = File(app.filesDir, "DCIM/photo.jpg").apply { parentFile!!.mkdirs() }
        // Writes a 400 x 300 bitmap to the file as a JPEG at quality 90.
        photo.outputStream().use { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        MediaStoreStandIn.install().add(photo)
        // Both read permissions are granted, READ_MEDIA_IMAGES for newer Android levels and
        // READ_EXTERNAL_STORAGE for older ones.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.READ_EXTERNAL_STORAGE)
        val activity = personalInfo()
        activity.findViewById<View>(R.id.ll_user_icon).performClick()
        idleUntil { true }
        // Chooses the album option of the picture-source dialog.
        activity.supportFragmentManager.fragments.filterIsInstance<PictureSelectorDialog>().single().binding.tvAlbum.performClick()
        idleUntil { true }
        val picker = next(activity)
        val grid = picker.findViewById<RecyclerView>(com.luck.picture.lib.R.id.recycler)
        assertTrue(idleUntil { (grid.adapter?.itemCount ?: 0) > 0 })
        // The grid is measured and laid out at 1000 x 1000 so it creates view holders; without a
        // layout there is no holder at position 0 to click.
        grid.apply { measure(0, 0); layout(0, 0, 1000, 1000) }.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idleUntil { true }
        // the crop screen cuts the square and hands it back to the picker
        val request = shadowOf(picker).nextStartedActivity
        // Builds the crop screen from the picker's own request intent and runs it through setup.
        val crop = Robolectric.buildActivity(UCropActivity::class.java, request).setup().get()
        // The square cut of a 400 x 300 photo takes the shorter side, so the result reports 300 x
        // 300.
        assertEquals(listOf(300, 300), listOf("ImageWidth", "ImageHeight").map { shadowOf(crop).resultIntent.getIntExtra("com.yalantis.ucrop.$it", 0) })
        // Returns the crop's result code and intent to the picker as the answer to its request.
        shadowOf(picker).receiveResult(request, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        assertTrue(idleUntil { server.users.profiles.getValue(10001L).photo.isNotEmpty() })
        assertTrue(server.users.profiles.getValue(10001L).photo.startsWith("/standin/img/avatar-10001"))
    }

    @Test
    fun mailAddressIsBoundWithItsCode() {
        // Clears the stored mail so the screen shows the unbound text.
        server.users.profiles.getValue(10001L).mail = ""
        val activity = personalInfo("Not bound yet")
        activity.findViewById<View>(R.id.ll_user_email).performClick()
        val bind = next(activity)
        bind.findViewById<EditText>(R.id.et_account).setText("ann@example.com")
        bind.findViewById<View>(R.id.tv_submit).performClick()
        // Submitting without a code gives the enter-captcha toast.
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
