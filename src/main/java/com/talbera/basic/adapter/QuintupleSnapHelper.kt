/*
 * Snaps a horizontal or vertical LinearLayoutManager list so that a whole item sits at the padded
 * start edge, and on a horizontal fling it jumps in groups of five positions. findSnapView and the
 * slow-fling path both use findStartView. That method picks the first visible item, or the next
 * one if the start padding cuts off the first. calculateDistanceToFinalSnap then gives the offset
 * that brings that view flush with the padding. Any other layout manager gets null or NO_POSITION
 * from the snapping overrides.
 */
package com.talbera.basic.adapter

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper

class QuintupleSnapHelper : SnapHelper() {
    private var recyclerView: RecyclerView? = null

    private fun findStartView(layoutManager: LinearLayoutManager?): View? {
        if (layoutManager == null) return null
        
        var firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
        if (firstVisibleItemPosition == RecyclerView.NO_POSITION) return null
        
        var firstVisibleView = layoutManager.findViewByPosition(firstVisibleItemPosition)
        if (firstVisibleView == null) return null
        
        // 如果第一个可见项被部分遮盖，选择下一个项
        if (layoutManager.orientation == RecyclerView.HORIZONTAL) {
            if (firstVisibleView.left < layoutManager.paddingLeft) {
                // The next view may not be laid out yet; findViewByPosition then gives null, so no
                // snap view is found.
                firstVisibleItemPosition++
                firstVisibleView = layoutManager.findViewByPosition(firstVisibleItemPosition)
            }
        } else {
            if (firstVisibleView.top < layoutManager.paddingTop) {
                firstVisibleItemPosition++
                firstVisibleView = layoutManager.findViewByPosition(firstVisibleItemPosition)
            }
        }
        
        return firstVisibleView
    }

    override fun attachToRecyclerView(recyclerView: RecyclerView?) {
        super.attachToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    /**
     * Only the axis of the list's orientation gets a value. For example, a horizontal target whose
     * left is 40 with paddingLeft 16 yields {24, 0}, a scroll of 24 pixels toward the start.
     */
    override fun calculateDistanceToFinalSnap(layoutManager: RecyclerView.LayoutManager, targetView: View): IntArray? {
        if (layoutManager !is LinearLayoutManager) return null
        
        val distances = IntArray(2)
        
        if (layoutManager.orientation == RecyclerView.HORIZONTAL) {
            distances[0] = targetView.left - layoutManager.paddingLeft
        } else {
            distances[1] = targetView.top - layoutManager.paddingTop
        }
        
        return distances
    }

    override fun findSnapView(layoutManager: RecyclerView.LayoutManager?): View? {
        return findStartView(layoutManager as? LinearLayoutManager)
    }

    override fun findTargetSnapPosition(layoutManager: RecyclerView.LayoutManager?, velocityX: Int, velocityY: Int): Int {
        val linearLayoutManager = layoutManager as? LinearLayoutManager ?: return RecyclerView.NO_POSITION
        
        var targetPosition = RecyclerView.NO_POSITION
        // Only horizontal orientation computes a target here; a vertical list keeps NO_POSITION.
        if (linearLayoutManager.orientation == RecyclerView.HORIZONTAL) {
            // The fling thresholds are 100 in either direction. For example, with first visible
            // position 7, a fling to the right gives group 1 and target 10, and a fling to the
            // left gives target 5.
            if (velocityX > 100) {
                // 快速向右滑动，跳转到下一组的起始项（5的倍数）
                val currentGroup = linearLayoutManager.findFirstVisibleItemPosition() / 5
                targetPosition = (currentGroup + 1) * 5
            } else if (velocityX < -100) {
                // 快速向左滑动，跳转到当前组的起始项（5的倍数）
                val currentGroup = linearLayoutManager.findFirstVisibleItemPosition() / 5
                targetPosition = currentGroup * 5
            } else {
                // 慢速滑动，以起始项所在组为基准，正向速度时前进一组
                val startView = findStartView(linearLayoutManager) ?: return RecyclerView.NO_POSITION
                val position = linearLayoutManager.getPosition(startView)
                
                // For example, start item 12 gives group start 10. A positive velocity such as 50
                // moves to 15, and zero or a negative velocity stays at 10.
                val nextValue = if (velocityX > 0) 5 else 0
                targetPosition = (position / 5) * 5 + nextValue
            }
        }
        
        if (targetPosition == RecyclerView.NO_POSITION || linearLayoutManager.itemCount == 0) return RecyclerView.NO_POSITION
        // Clamps targets past the end; with 13 items, a target of 15 becomes 12.
        return targetPosition.coerceIn(0, linearLayoutManager.itemCount - 1)
    }
}
