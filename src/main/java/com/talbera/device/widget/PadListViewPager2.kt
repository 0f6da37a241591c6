package com.talbera.device.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.viewpager2.widget.ViewPager2

/**
 * The large view's pager: one cloud phone a page.
 */
class PadListViewPager2(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    val viewPager = ViewPager2(context).also { addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }

    fun setOnPageChangeListener(listener: OnPageChangeListener) {
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) = listener.onPageSelected(position)
        })
    }

    interface OnPageChangeListener {
        fun onPageSelected(position: Int)
    }
}
