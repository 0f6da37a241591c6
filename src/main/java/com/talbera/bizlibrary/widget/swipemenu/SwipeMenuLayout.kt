/*
 * Lays the content child across the row and the menu child just beyond its right edge, then moves
 * both by scrolling the layout horizontally. A horizontal drag past the touch slop is taken from
 * the children and moves scrollX between 0 and the menu's width. On release, a Scroller animates
 * the row open or closed, driven frame by frame from computeScroll.
 */
package com.talbera.bizlibrary.widget.swipemenu

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.Scroller
import kotlin.math.abs

/**
 * A row whose first child fills it and whose second child, a menu, lies past its right edge: a drag
 * to the left reveals the menu, released past half its width it opens, otherwise it closes.
 */
class SwipeMenuLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {
    private val scroller = Scroller(context)
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var lastX = 0f
    /**
     * Zero when there is only one child, so the row cannot be dragged open.
     */
    private val menuWidth get() = if (childCount > 1) getChildAt(1).measuredWidth else 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChild(getChildAt(0), widthMeasureSpec, heightMeasureSpec)
        val content = getChildAt(0)
        // The menu takes its own width and exactly the content's height.
        if (childCount > 1) measureChild(getChildAt(1), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
            MeasureSpec.makeMeasureSpec(content.measuredHeight, MeasureSpec.EXACTLY))
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), content.measuredHeight)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        getChildAt(0).layout(0, 0, r - l, b - t)
        if (childCount > 1) getChildAt(1).layout(r - l, 0, r - l + menuWidth, b - t)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) { downX = ev.x; lastX = ev.x }
        // Taps and small moves pass through to the children. Only a move beyond touchSlop from the
        // down point is taken.
        return ev.action == MotionEvent.ACTION_MOVE && abs(ev.x - downX) > touchSlop
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_MOVE -> {
                parent.requestDisallowInterceptTouchEvent(true)
                // Dragging left from lastX 300 to 280 adds 20 to scrollX, clamped to the range 0
                // to menuWidth.
                scrollTo((scrollX + (lastX - event.x).toInt()).coerceIn(0, menuWidth), 0)
                lastX = event.x
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                if (scrollX > menuWidth / 2) smoothScroll(menuWidth) else smoothCloseMenu()
        }
        return true
    }

    fun smoothCloseMenu() = smoothScroll(0)

    private fun smoothScroll(x: Int) {
        scroller.startScroll(scrollX, 0, x - scrollX, 0)
        invalidate()
    }

    override fun computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.currX, 0)
            invalidate()
        }
    }
}
