package com.talbera.app

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.talbera.app.dialog.PrivateAgreementDialog
import com.talbera.basic.dialog.PictureSelectorDialog
import com.talbera.basic.dialog.ImageVerifyCodeDialog
import com.talbera.bizlibrary.dialog.CommonDialog
import com.talbera.libutil.commonutil.MMKVUtil
import com.talbera.user.fragment.MeFragment
import com.yalantis.ucrop.UCropActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import standin.MediaStoreStandIn
import standin.users

/**
 * The account screens, as StartApp walks the start: a user logs in with a password (past the image
 * captcha), opens the me tab and the profile, changes the nickname, the avatar (picked, cropped,
 * uploaded) and the password, logs in again
 * with an SMS code as a new user, and logs out. Pictures go to target/screens/ (user-*.png).
 * Run: mvn -q test -Dtest=StartUser -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartUser : Walk("user") {
    private inline fun <reified T : DialogFragment> dialog(activity: FragmentActivity): T =
        activity.supportFragmentManager.fragments.flatMap { listOf(it) + it.childFragmentManager.fragments }.filterIsInstance<T>().last()

    /** The activity [from] started last whose class name ends with [name], opened as the system would. */
    private fun next(from: Activity, name: String): FragmentActivity =
        start(generateSequence { shadowOf(from).nextStartedActivity }.toList().last { it.component?.className?.endsWith(name) == true })

    private fun type(activity: Activity, id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    /** A tap, past the app's filter of taps within 500 ms of the last. */
    private fun click(activity: Activity, id: Int) {
        Thread.sleep(500)
        activity.findViewById<View>(id).performClick()
        idle(1000)
    }

    @Test
    fun accountWalk() {
        MMKVUtil.getAllKeys()?.forEach { MMKVUtil.removeKey(it) }
        val splash = launch()
        idle()
        (splash.supportFragmentManager.findFragmentByTag("PrivateAgreementDialog") as PrivateAgreementDialog).binding.confirmBtn.performClick()
        idle(2000)
        var login = next(splash, "LoginActivity")
        click(login, R.id.fl_check_box)
        screen(login, "login-password")
        // two wrong passwords, then the server wants the image captcha
        type(login, R.id.act_username, "13800000001")
        repeat(2) {
            type(login, R.id.et_password, "wrong1234")
            click(login, R.id.tv_login_of_password)
        }
        type(login, R.id.et_password, "demo1234")
        click(login, R.id.tv_login_of_password)
        val captcha = dialog<ImageVerifyCodeDialog>(login)
        captcha.binding.etCode.setText(server.users.captchas.values.single())
        save("image-captcha", captcha.dialog!!.window!!.decorView)
        captcha.binding.tvConfirm.performClick()
        idle(1000)
        val main = next(login, "MainActivity")
        idle(1000)
        tab(main, 2)
        screen(main, "me-tab")
        val me = main.supportFragmentManager.fragments.filterIsInstance<MeFragment>().single()
        me.mBinding.llHeader.performClick()
        val info = next(main, "PersonalInfoActivity")
        idle(1000)
        screen(info, "personal-info")
        click(info, R.id.ll_user_nickname)
        val nickname = next(info, "ModifyNicknameActivity")
        type(nickname, R.id.et_nickname, "Ann")
        screen(nickname, "nickname")
        click(nickname, R.id.tv_function)
        println("nickname on the server: ${server.accounts.getValue(10001L).nickname}")
        // the avatar: a photo from the gallery, cropped to a square and uploaded
        val photo = File(info.filesDir, "DCIM/photo.jpg").apply { parentFile!!.mkdirs() }
        photo.outputStream().use { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(60, 140, 220)) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        MediaStoreStandIn.install().add(photo)
        shadowOf(info.application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        click(info, R.id.ll_user_icon)
        dialog<PictureSelectorDialog>(info).binding.tvAlbum.performClick()
        idle(1000)
        val picker = next(info, "PictureSelectorSupporterActivity")
        idle(1000)
        screen(picker, "avatar-picker")
        picker.findViewById<RecyclerView>(com.luck.picture.lib.R.id.recycler).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idle(1000)
        val request = shadowOf(picker).nextStartedActivity
        val crop = Robolectric.buildActivity(UCropActivity::class.java, request).setup().get()
        shadowOf(picker).receiveResult(request, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        idle(2000)
        screen(info, "avatar")
        println("avatar on the server: ${server.users.profiles.getValue(10001L).photo}")
        click(info, R.id.ll_change_password)
        val change = next(info, "ChangePasswordActivity")
        type(change, R.id.et_old_password, "demo1234")
        type(change, R.id.et_password, "changed123")
        type(change, R.id.et_confirm_password, "changed123")
        screen(change, "change-password")
        click(change, R.id.tv_change_password)
        // back on the login screen: a new user comes in with an SMS code
        login = next(change, "LoginActivity")
        click(login, R.id.fl_check_box)
        click(login, R.id.iv_login_mobile)
        type(login, R.id.et_username_of_phone, "13900000002")
        screen(login, "login-mobile")
        click(login, R.id.tv_login_of_mobile)
        type(login, R.id.et_captcha, server.users.codes.getValue("13900000002"))
        screen(login, "login-code")
        click(login, R.id.tv_login_of_captcha)
        val main2 = next(login, "MainActivity")
        idle(1000)
        tab(main2, 2)
        screen(main2, "me-tab-new-user")
        main2.supportFragmentManager.fragments.filterIsInstance<MeFragment>().single().mBinding.tvLogout.performClick()
        idle()
        dialog<CommonDialog>(main2).binding.tvConfirm.performClick()
        idle(1000)
        screen(main2, "logged-out")
        println("logged in after logout: ${MMKVUtil.decodeLong("userId", 0L) != 0L}")
    }
}
