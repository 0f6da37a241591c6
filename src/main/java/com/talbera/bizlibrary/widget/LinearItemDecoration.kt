/*
 * Insets every row except the first by spacing along the list's axis, and paints that gap in the
 * given colour. onDraw fills exactly the space that getItemOffsets reserves.
 */
package com.talbera.bizlibrary.widget

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Spacing between the rows of a linear list, filled with a colour. orientation is the list's:
 * RecyclerView.HORIZONTAL (0) or RecyclerView.VERTICAL (1).
 */
class LinearItemDecoration(private val orientation: Int, private val spacing: Int, color: Int) : RecyclerView.ItemDecoration() {
    private val paint = Paint().apply { this.color = color }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // For example, with spacing 8 in a vertical list, row 0 gets no inset and each later row
        // gets 8 px above it.
        if (parent.getChildAdapterPosition(view) == 0) return
        if (orientation == RecyclerView.HORIZONTAL) outRect.left = spacing else outRect.top = spacing
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (parent.getChildAdapterPosition(child) == 0) continue
            if (orientation == RecyclerView.HORIZONTAL) {
                // The strip spans the child's height and sits just left of it, matching the left
                // inset.
                c.drawRect((child.left - spacing).toFloat(), child.top.toFloat(), child.left.toFloat(), child.bottom.toFloat(), paint)
            } else {
                c.drawRect(child.left.toFloat(), (child.top - spacing).toFloat(), child.right.toFloat(), child.top.toFloat(), paint)
            }
        }
    }
}
