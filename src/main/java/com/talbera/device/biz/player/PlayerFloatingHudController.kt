package com.talbera.device.biz.player

import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.talbera.device.listener.PlayerPlayActivityHost
import com.talbera.device.widget.PlayerFloatView

/** The floating ball over the stream ([PlayerFloatView]): created on first use, kept inside the screen, removed with the player. */
class PlayerFloatingHudController(private val host: PlayerPlayActivityHost) {

    /** Adds the floating ball if it is not there yet, then runs [block]. */
    fun runAfterInit(block: () -> Unit) {
        if (host.playerFloatView == null) {
            val activity = host.asFragmentActivity()
            val view = PlayerFloatView(activity)
            val size = (44 * activity.resources.displayMetrics.density).toInt()
            view.setOnClickListener { host.showControlDialog(host.sessionUi.orientation) }
            activity.findViewById<ViewGroup>(android.R.id.content)
                .addView(view, FrameLayout.LayoutParams(size, size, Gravity.END or Gravity.CENTER_VERTICAL))
            host.playerFloatView = view
        }
        block()
    }

    /** Brings a ball dragged past the screen's edge back inside it. */
    fun updateLayout() {
        val view = host.playerFloatView ?: return
        val parent = view.parent as? ViewGroup ?: return
        view.translationX = view.translationX.coerceIn(-(parent.width - view.width).toFloat(), 0f)
        view.translationY = view.translationY.coerceIn(-(parent.height - view.height) / 2f, (parent.height - view.height) / 2f)
    }

    fun restoreHud() {
        host.playerFloatView?.bringToFront()
        updateLayout()
    }

    fun release() {
        val view = host.playerFloatView ?: return
        (view.parent as? ViewGroup)?.removeView(view)
        host.playerFloatView = null
    }
}
