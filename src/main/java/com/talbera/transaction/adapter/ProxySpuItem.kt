/*
 * Draws one proxy product name as a selectable chip, highlighted when its spuId equals the id the
 * owner returns from getSelectedSpuId. A tap anywhere on the row hands the whole ProductBean to
 * onSpuSelected. The item keeps no selection itself, so the owner must rebind for the highlight to
 * change. The lateinit binding is created in createBinding, which must run before the other
 * methods read it.
 */
package com.talbera.transaction.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import com.talbera.basic.R
import com.talbera.basic.bean.ProductBean
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.transaction.databinding.TransactionItemProxySpuBinding

class ProxySpuItem(private var callback: ItemCallback) : AdapterItem2<ProductBean> {

    private lateinit var binding: TransactionItemProxySpuBinding

    override fun onSetViews() {
    }

    override fun onUpdateViews(model: ProductBean?, position: Int) {
        model ?: return
        binding.tvName.text = model.spuName
        // Both branches set the backgrounds of the name and its container, so a reused binding
        // loses any earlier highlight.
        if (model.spuId == callback.getSelectedSpuId()) {
            binding.rlName.setBackgroundResource(R.drawable.basic_bg_theme_light_10)
            binding.tvName.setBackgroundResource(com.talbera.transaction.R.drawable.transaction_bg_goods_side_checked)
        } else {
            binding.tvName.setBackgroundResource(R.drawable.basic_bg_white_10)
            binding.rlName.setBackgroundResource(R.color.basic_translucent)
        }
        binding.root.setOnFilterFastClickListener {
            onProxySpuClicked(model, it)
        }
    }

    override fun createBinding(inflater: LayoutInflater, parent: ViewGroup): ViewBinding {
        binding = TransactionItemProxySpuBinding.inflate(inflater, parent, false)
        return binding
    }

    override fun getRootView(): View {
        return binding.root
    }

    override fun initItemViews(root: View) {
    }

    private fun onProxySpuClicked(bean: ProductBean, view: View) {
        callback.onSpuSelected(bean)
    }

    interface ItemCallback {
        fun getSelectedSpuId(): Long

        fun onSpuSelected(proxySpu: ProductBean?)
    }

}
