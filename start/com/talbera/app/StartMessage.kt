package com.talbera.app

import android.app.Activity
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.talbera.user.fragment.MeFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * From a logged-in start, walks the discover tab and the me tab, and from the me tab's rows the
 * message centre, the pre-install groups and the local preferences, then a language change; saves a picture of each to target/screens/.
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
        tab(main, 1)
        screen(main, "discover-tab")
        tab(main, 2)
        screen(main, "me-tab")
        val me = main.supportFragmentManager.fragments.filterIsInstance<MeFragment>().single().mBinding

        me.llMessage.performClick()
        screen(follow(main), "message-centre")

        me.llPreInstall.performClick()
        val groups = follow(main)
        screen(groups, "preinstall-groups")
        val first = groups.findViewById<RecyclerView>(R.id.rv_list).findViewHolderForAdapterPosition(0)!!.itemView
        first.findViewById<View>(R.id.tv_more).performClick()
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(R.id.tv_app_manage).performClick()
        screen(follow(groups), "preinstall-apps")
        first.findViewById<RecyclerView>(R.id.recycler_view).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.img_icon).performClick()
        screen(follow(groups), "preinstall-upload")

        mapOf("player_image_quality" to me.llPlayerImageQuality, "preview_definition" to me.llPreviewDefinition, "preview_show" to me.llPreviewShow,
            "no_action_disconnect_control" to me.llNoActionDisconnectControl, "language" to me.llLanguage).forEach { (from, row) ->
            row.performClick()
            screen(follow(main), "settings-$from")
        }

        val language = controllers.last().get() // the language screen, the last one opened
        language.findViewById<View>(R.id.ll_switch3).performClick()
        idle()
        screen(follow(language), "main-after-english")
    }
}
