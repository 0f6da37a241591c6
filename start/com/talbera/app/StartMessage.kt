package com.talbera.app

import android.app.Activity
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.talbera.basic.global.GlobalJumpUtil
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * From a logged-in start, walks the discover tab, the message centre, the pre-install groups, the
 * local preferences and the instance permissions, and saves a picture of each to target/screens/.
 * Run: mvn -q test -Dtest=StartMessage -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartMessage : Walk("msg") {
    /** The activity [from] started last, as the system would start it. */
    private fun follow(from: Activity) = start(generateSequence { shadowOf(from).nextStartedActivity }.last { it.component != null }).also { idle(1000) }

    @Test
    fun messagesDiscoverPreInstallSettingsPermissions() {
        signIn()
        val main = main(launch()).also { idle(1000) }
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
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(R.id.tv_app_manage).performClick()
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
