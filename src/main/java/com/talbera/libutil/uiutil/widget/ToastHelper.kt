package com.talbera.libutil.uiutil.widget

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

/**
 * Toasts from any thread, shown on the main thread with the application context.
 */
object ToastHelper {
    /** The application, set by MMKVUtil.getInstance when the app starts; no toast before that. */
    internal var context: Context? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * A short toast; a null or empty text shows nothing.
     */
    fun show(text: String?) {
        show(text, Toast.LENGTH_SHORT)
    }

    fun showLong(text: String?) {
        show(text, Toast.LENGTH_LONG)
    }

    private fun show(text: String?, duration: Int) {
        val context = context ?: return
        if (text.isNullOrEmpty()) return
        val toast = Runnable { Toast.makeText(context, text, duration).show() }
        if (Looper.myLooper() == Looper.getMainLooper()) toast.run() else mainHandler.post(toast)
    }
}
