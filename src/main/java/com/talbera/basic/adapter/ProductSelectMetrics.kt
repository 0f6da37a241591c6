package com.talbera.basic.adapter

import kotlin.math.ceil

/**
 * The sizes of a two-page product picker [contentWidth] pixels wide: items are square, five to a
 * row with [spacing] between them; with more than four products (paging), page 1 shows the first
 * four and page 2, starting [page1ScrollRange] pixels to the right, the rest in rows of five.
 */
class ProductSelectMetrics(val enablePaging: Boolean, val itemWidth: Int, val spacing: Int, val page1ScrollRange: Int, val page2Height: Int) {
    val page1Spacing get() = spacing

    /** The picker's height part-way ([progress] 0 to 1) from page 1 (one row) to page 2. */
    fun contentHeightAt(progress: Float) = (itemWidth + (page2Height - itemWidth) * progress).toInt()

    companion object {
        fun compute(contentWidth: Int, spacing: Int, count: Int): ProductSelectMetrics {
            val itemWidth = (contentWidth - spacing * 4) / 5
            if (count <= 4) return ProductSelectMetrics(false, itemWidth, spacing, 0, 0)
            val rows = ceil((count - 4) / 5f).toInt()
            return ProductSelectMetrics(true, itemWidth, spacing, 4 * (itemWidth + spacing), rows * itemWidth + (rows - 1) * spacing)
        }
    }
}
