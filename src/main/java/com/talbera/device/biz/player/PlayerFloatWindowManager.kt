package com.talbera.device.biz.player

import android.content.Intent
import android.graphics.PixelFormat
import android.net.Uri
import android.provider.Settings
import android.view.Gravity
import android.view.WindowManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.talbera.device.R
import com.talbera.device.listener.PlayerPlayActivityHost
import com.talbera.device.widget.PlayerFloatView
import com.talbera.libutil.uiutil.widget.ToastHelper

/**
 * The floating window: the player goes to the background while a small window over other apps
 * keeps showing the round-trip time (or the error that stopped play); tapping it brings the player back.
 */
class PlayerFloatWindowManager(private val host: PlayerPlayActivityHost) {
    /** The window over other apps while the player floats; null otherwise. */
    var floatPermissionResult: FloatWindow? = null
        private set

    /** The window's round-trip value keeps updating while the player is in the background. */
    class FloatWindow(private val windowManager: WindowManager, val view: PlayerFloatView, private val rtt: LiveData<Int>) {
        private val observer = Observer<Int> { view.setNetworkSpeed(it) }.also { rtt.observeForever(it) }

        fun release() {
            windowManager.removeView(view)
            rtt.removeObserver(observer)
        }
    }

    fun isShowFloatWindow() = floatPermissionResult != null

    fun playFloatWindow() {
        val activity = host.asFragmentActivity()
        if (!Settings.canDrawOverlays(activity)) {
            ToastHelper.show(activity.getString(R.string.device_float_permission_tip))
            activity.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${activity.packageName}")))
            return
        }
        val windowManager = activity.getSystemService(WindowManager::class.java)
        val view = PlayerFloatView(activity.applicationContext)
        val size = (56 * activity.resources.displayMetrics.density).toInt()
        val params = WindowManager.LayoutParams(size, size, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT).apply { gravity = Gravity.END or Gravity.CENTER_VERTICAL }
        view.setOnClickListener {
            activity.startActivity(Intent(activity, activity.javaClass).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
        }
        windowManager.addView(view, params)
        floatPermissionResult = FloatWindow(windowManager, view, host.playSDKManager.rttLiveData)
        activity.moveTaskToBack(true)
    }

    /** Back in the player: the floating window goes away. */
    fun floatBackToPlay() {
        floatPermissionResult?.release()
        floatPermissionResult = null
    }

    /** A new play auth while floating: the stream restarts without the player's own screen. */
    fun reConnectFloat() {
        host.startPlayInit(host.findPlayViewLayout())
    }

    fun showFloatTip(errorCode: Int, status: Int, message: String) {
        floatPermissionResult?.view?.text = "$message($errorCode)"
    }
}
