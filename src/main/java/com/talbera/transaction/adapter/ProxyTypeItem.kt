/*
 * Draws one proxy type option using the same layout binding as the proxy product chips. It
 * compares the option's value with the owner's getSelectedValue to choose between highlighted and
 * plain backgrounds. A tap on the root view passes the whole ConfigBean to onTypeSelected, and the
 * highlight changes only when the owner rebinds. createBinding has to run first because
 * onUpdateViews and getRootView read the lateinit binding.
 */
package com.talbera.transaction.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import com.talbera.basic.R
import com.talbera.basic.bean.ConfigBean
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.transaction.databinding.TransactionItemProxySpuBinding

class ProxyTypeItem(private var callback: ItemCallback) : AdapterItem2<ConfigBean> {

    private lateinit var binding: TransactionItemProxySpuBinding

    override fun onSetViews() {
    }

    override fun onUpdateViews(model: ConfigBean?, position: Int) {
        model ?: return
        binding.tvName.text = model.label
        // Values are compared as strings, so a null selected value matches no option whose value
        // is non-null.
        if (model.value == callback.getSelectedValue()) {
            binding.rlName.setBackgroundResource(R.drawable.basic_bg_theme_light_10)
            binding.tvName.setBackgroundResource(com.talbera.transaction.R.drawable.transaction_bg_goods_side_checked)
        } else {
            binding.tvName.setBackgroundResource(R.drawable.basic_bg_white_10)
            binding.rlName.setBackgroundResource(R.color.basic_translucent)
        }
        // The listener is attached again on each bind so that it captures the model currently
        // shown.
        binding.root.setOnFilterFastClickListener {
            onProxyTypeClicked(model, it)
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

    private fun onProxyTypeClicked(bean: ConfigBean, view: View) {
        callback.onTypeSelected(bean)
    }

    interface ItemCallback {
        fun getSelectedValue(): String?

        fun onTypeSelected(proxyType: ConfigBean?)
    }

}
