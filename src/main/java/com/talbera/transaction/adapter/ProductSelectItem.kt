/*
 * Shows one product as a selectable tile with its name and an image that Glide loads, falling back
 * to a placeholder image when loading fails. The owner holds the selected spuId and is asked for
 * it through ItemCallback on each bind. A selected id of 0 makes the row at position 0 choose its
 * own model through selectProduct. initItemViews sizes the tile, and taps report the bound
 * position through onProductClicked.
 */
package com.talbera.transaction.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.bumptech.glide.Glide
import com.talbera.basic.bean.ProductBean
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.transaction.R
import com.talbera.transaction.databinding.TransactionItemProductSelectBinding

class ProductSelectItem(private val fixedItemSize: Int?,
                        private val callback: ItemCallback) : AdapterItem2<ProductBean> {

    private lateinit var binding: TransactionItemProductSelectBinding

    override fun onSetViews() {

    }

    override fun onUpdateViews(model: ProductBean?, position: Int) {
        model ?: return
        binding.tvProductName.text = model.spuName
        Glide.with(binding.ivProductIcon.context)
            .load(model.spuIcon)
            .error(com.talbera.basic.R.mipmap.basic_ic_image_lose)
            .into(binding.ivProductIcon)
        val spuId = callback.getSelectedSpuId()
        // Example: the owner returns 0 and the first row binds, so selectProduct(model) runs and
        // that row is highlighted. Other rows fall to the else branch and are compared against 0.
        if (spuId == 0L && position == 0) {
            callback.selectProduct(model)
            setCheckedBackground(true)
        } else {
            if (spuId == model.spuId) {
                setCheckedBackground(true)
            } else {
                setCheckedBackground(false)
            }
        }
        // The click reports the position captured at bind time rather than the model, so the owner
        // looks up the product in its own list.
        binding.rlProductSelect.setOnFilterFastClickListener(onClick = {
            onProductItemClicked(position, it)
        })
    }

    override fun createBinding(inflater: LayoutInflater, parent: ViewGroup): ViewBinding {
        binding = TransactionItemProductSelectBinding.inflate(inflater, parent, false)
        return binding
    }

    override fun getRootView(): View {
        return binding.root
    }

    override fun initItemViews(root: View) {
        // A non-null fixedItemSize gives a square tile of that many pixels per side; otherwise the
        // tile wraps its content.
        if (null != fixedItemSize) {
            root.layoutParams = RecyclerView.LayoutParams(fixedItemSize, fixedItemSize)
        } else {
            root.layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT
            )
        }
    }

    private fun onProductItemClicked(position: Int, view: View) {
        callback.onProductClicked(position)
    }

    private fun setCheckedBackground(isChecked: Boolean) {
        if (isChecked) {
            binding.ivItemBackground.setBackgroundResource(R.drawable.transaction_bg_goods_side_checked)
            binding.rlProductSelect.setBackgroundResource(com.talbera.basic.R.drawable.basic_bg_theme_light_10)
        } else {
            // Resource id 0 removes the side image's background instead of setting one.
            binding.ivItemBackground.setBackgroundResource(0)
            binding.rlProductSelect.setBackgroundResource(com.talbera.basic.R.drawable.basic_bg_white_10)
        }
    }

    interface ItemCallback {
        fun onProductClicked(position: Int)

        fun getSelectedSpuId(): Long

        fun selectProduct(model: ProductBean)
    }
}
