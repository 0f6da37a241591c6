/*
 * Renders one text option of a single-choice list. The row is bold at 16sp when the callback's
 * selected position matches the bound position, and grey at 14sp otherwise. The callback owns the
 * selection; a tap only reports the position through onItemSelected, so the highlight changes only
 * when the row is bound again.
 */
package com.talbera.basic.adapter

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.viewbinding.ViewBinding
import com.talbera.basic.databinding.BasicItemSingleSelectBinding
import com.talbera.bizlibrary.R
import com.talbera.bizlibrary.adapter.AdapterItem2

class SingleSelectItem(private val callback: ItemCallback) : AdapterItem2<String> {

    interface ItemCallback {
        fun onItemSelected(position: Int)
        fun getSelectedPosition(): Int
    }

    private lateinit var binding: BasicItemSingleSelectBinding
    /**
     * Updated on every bind. The click listener reads this field rather than the bind argument, so
     * it reports the position from the most recent onUpdateViews.
     */
    private var currentPosition: Int = 0

    override fun createBinding(inflater: LayoutInflater, parent: ViewGroup): ViewBinding {
        binding = BasicItemSingleSelectBinding.inflate(inflater, parent, false)
        return binding
    }

    override fun getRootView(): View {
        return binding.root
    }

    override fun initItemViews(root: View) {
    }

    override fun onSetViews() {
    }

    override fun onUpdateViews(model: String?, position: Int) {
        currentPosition = position
        // Null or empty text gives a blank, grey, normal-weight row, and this branch clears the click
        // listener.
        if (model.isNullOrEmpty()) {
            binding.tvName.text = ""
            binding.tvName.setTextColor(ContextCompat.getColor(binding.root.context, com.talbera.basic.R.color.basic_color_cccccc))
            binding.tvName.setTypeface(null, Typeface.NORMAL)
            binding.tvName.textSize = 14f
            binding.root.setOnClickListener(null)
        } else {
            binding.tvName.text = model
            // Selection is compared by adapter position, so, for example, selected position 2
            // highlights whichever row is bound at index 2.
            if (callback.getSelectedPosition() == position) {
                // 选中状态：加粗，大字体
                binding.tvName.setTextColor(ContextCompat.getColor(binding.root.context, R.color.base_color_333333))
                binding.tvName.setTypeface(null, Typeface.BOLD)
                binding.tvName.textSize = 16f
            } else {
                // 未选中状态：普通字重，缩小字体
                binding.tvName.setTextColor(ContextCompat.getColor(binding.root.context, com.talbera.basic.R.color.basic_color_cccccc))
                binding.tvName.setTypeface(null, Typeface.NORMAL)
                binding.tvName.textSize = 14f
            }
            // 点击事件
            binding.root.setOnClickListener {
                callback.onItemSelected(currentPosition)
            }
        }
    }
}
