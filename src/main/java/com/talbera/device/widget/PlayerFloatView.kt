package com.talbera.device.widget

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatTextView
import com.talbera.device.R
import kotlin.math.abs

/**
 * The player's floating ball: shows the round-trip time, can be dragged along the screen edge,
 * and opens the menu on a tap. It dims when its controller is hidden and lights up when touched.
 */
@SuppressLint("ViewConstructor")
class PlayerFloatView(context: Context) : AppCompatTextView(context) {
    private var downX = 0f
    private var downY = 0f
    private var dragged = false
    private var startX = 0f
    private var startY = 0f

    init {
        gravity = Gravity.CENTER
        textSize = 10f
        setTextColor(context.getColor(com.talbera.bizlibrary.R.color.base_white))
        setBackgroundResource(R.drawable.device_bg_circle_4dbb50)
    }

    fun setFloatViewOrientation(orientation: Float) {
        rotation = orientation
    }

    fun hideController() {
        alpha = 0.5f
    }

    fun setNetworkSpeed(rtt: Int) {
        text = "${rtt}ms"
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                alpha = 1f
                downX = event.rawX - translationX
                downY = event.rawY - translationY
                startX = event.rawX
                startY = event.rawY
                dragged = false
            }
            MotionEvent.ACTION_MOVE -> {
                if (abs(event.rawX - startX) + abs(event.rawY - startY) > 8) dragged = true
                translationX = event.rawX - downX
                translationY = event.rawY - downY
            }
            MotionEvent.ACTION_UP -> if (!dragged) performClick()
        }
        return true
    }
}
