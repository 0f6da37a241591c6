/*
 * Sets the indicator's progress from 0 to 100 as the list scrolls sideways.
 */
package com.talbera.transaction.fragment

import androidx.recyclerview.widget.RecyclerView
import com.talbera.transaction.databinding.TransactionLayoutProductSelectBinding

/** Moves the product list's indicator with its horizontal scroll. */
class ProductListScrollListener(private val binding: TransactionLayoutProductSelectBinding) : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // The scrollable width is 0 or less when everything fits, which gives progress 0. E.g.
        // offset 150 of range 600 gives 25.
        val range = recyclerView.computeHorizontalScrollRange() - recyclerView.computeHorizontalScrollExtent()
        binding.indicatorProductList.progress = if (range <= 0) 0 else recyclerView.computeHorizontalScrollOffset() * 100 / range
    }
}
