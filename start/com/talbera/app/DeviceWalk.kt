package com.talbera.app

import android.view.View
import androidx.fragment.app.FragmentActivity

/** What the device-area walks add to [Walk]: popups and dialogs, which are windows of their own. */
abstract class DeviceWalk(prefix: String) : Walk(prefix) {
    /** A signed-in start with no home advert or reminders over the device tab. */
    protected fun quietMain(): FragmentActivity {
        signIn()
        server.adverts.remove("homePage")
        server.expiringProxyIps.clear()
        server.messages.clear()
        return main(launch())
    }

    /** The newest window that is not the activity's own: a popup or a dialog. */
    @Suppress("UNCHECKED_CAST")
    protected fun topWindow(): View {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        return (global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>).last()
    }

    protected fun popup(anchor: View, itemId: Int) {
        anchor.performClick()
        idle(100)
        topWindow().findViewById<View>(itemId).performClick()
        idle(1500)
    }

}
