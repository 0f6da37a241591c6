package com.talbera.libutil.uiutil.handler

import android.os.Handler
import android.os.Looper
import android.os.Message
import java.lang.ref.WeakReference

/**
 * A main-thread Handler that holds its callback (usually an activity) weakly, so pending
 * messages don't keep it alive; once it is gone, messages are dropped.
 */
class BaseOuterHandler(callback: IMsgCallback) : Handler(Looper.getMainLooper()) {
    private val callbackRef = WeakReference(callback)

    override fun handleMessage(msg: Message) {
        callbackRef.get()?.handleMessage(msg)
    }

    interface IMsgCallback {
        fun handleMessage(msg: Message)
    }
}
