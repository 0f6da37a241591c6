package com.talbera.bizlibrary.widget

import android.view.View

private const val FAST_CLICK_INTERVAL = 500L

/**
 * Click listener that drops a second tap arriving within 500 ms of the one it handled.
 */
fun View.setOnFilterFastClickListener(onClick: (View) -> Unit) {
    var lastClickTime = 0L
    setOnClickListener {
        val now = System.currentTimeMillis()
        if (now - lastClickTime >= FAST_CLICK_INTERVAL) {
            lastClickTime = now
            onClick(it)
        }
    }
}
