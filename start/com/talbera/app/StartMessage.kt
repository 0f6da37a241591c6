package com.talbera.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.talbera.app.helper.AppInitor
import com.talbera.basic.AppHostUtil
import com.talbera.basic.global.GlobalJumpUtil
import com.talbera.libutil.commonutil.MMKVUtil
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import standin.CloudApiStandIn
import java.io.File
import java.time.Duration

/**
 * From a logged-in start, walks the discover tab, the message centre, the pre-install groups, the
 * local preferences and the instance permissions, and saves a picture of each to target/screens/.
 * Run: mvn -q test -Dtest=StartMessage -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartMessage {
    private val server = CloudApiStandIn()
    private val screens = File("target/screens").apply { mkdirs() }
    private val controllers = ArrayList<ActivityController<out Activity>>()

    @After
    fun stop() {
        controllers.reversed().forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        server.shutdown()
    }

    private fun idle(ms: Long = 500) = repeat((ms / 50).toInt().coerceAtLeast(1)) {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    private fun start(intent: Intent): FragmentActivity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<out Activity>, intent)
            .also { controllers.add(it) }.setup().get().also { idle(1000) } as FragmentActivity

    /** The activity [from] started last, as the system would start it. */
    private fun follow(from: Activity) = start(generateSequence { shadowOf(from).nextStartedActivity }.last { it.component != null })

    private fun screen(activity: Activity, name: String) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        repeat(5) {
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            view.layout(0, 0, 1080, 1920)
            view.draw(Canvas(bitmap))
            idle(50)
        }
        val file = File(screens, "msg-$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: $name -> $file")
    }

    @Test
    fun messagesDiscoverPreInstallSettingsPermissions() {
        MMKVUtil.getAllKeys()?.forEach { MMKVUtil.removeKey(it) }
        val session = server.login(10001)
        MMKVUtil.encode("agree_private_agreement", true)
        MMKVUtil.encode("is_first_install", false)
        MMKVUtil.encode("Auto_login", true)
        MMKVUtil.encode("userId", session.userId)
        MMKVUtil.encode("token", session.token)
        MMKVUtil.encode("refreshToken", session.refreshToken)
        AppInitor.initAppSynchronously(RuntimeEnvironment.getApplication())
        AppHostUtil.setManualHost(4, server.start())
        val app = RuntimeEnvironment.getApplication()
        val splash = start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        idle(6500)
        val main = follow(splash)
        repeat(4) { // the start's own pop-ups: update, advert, reminders
            main.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().forEach { it.dismiss() }
            idle(1000)
        }
        main.findViewById<TabLayout>(R.id.tl_tab_bar).getTabAt(1)?.select()
        idle(1500)
        screen(main, "discover-tab")

        GlobalJumpUtil.launchMessageList(main)
        screen(follow(main), "message-centre")

        GlobalJumpUtil.launchPreInstallGroupManage(main)
        val groups = follow(main)
        screen(groups, "preinstall-groups")
        val first = groups.findViewById<RecyclerView>(R.id.rv_list).findViewHolderForAdapterPosition(0)!!.itemView
        first.findViewById<View>(R.id.tv_more).performClick()
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.tv_app_manage).performClick()
        screen(follow(groups), "preinstall-apps")
        first.findViewById<RecyclerView>(R.id.recycler_view).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.img_icon).performClick()
        screen(follow(groups), "preinstall-upload")

        for (from in listOf("player_image_quality", "preview_definition", "preview_show", "no_action_disconnect_control", "language")) {
            GlobalJumpUtil.launchSettingsSwitch(main, from)
            screen(follow(main), "settings-$from")
        }
        GlobalJumpUtil.launchInstancePermission(main, "microphone")
        screen(follow(main), "instance-permission")

        GlobalJumpUtil.launchSettingsSwitch(main, "language")
        val language = follow(main)
        language.findViewById<View>(R.id.ll_switch3).performClick()
        idle()
        screen(follow(language), "main-after-english")
    }
}
