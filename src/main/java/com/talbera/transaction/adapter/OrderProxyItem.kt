/*
 * Renders one proxy entry of an order as a read-only list row with no click handling.
 * createBinding inflates and stores the binding that getRootView and onUpdateViews later read, so
 * it has to run before either of them.
 */
package com.talbera.transaction.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import com.talbera.basic.R
import com.talbera.basic.bean.ProxyIpBean
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.transaction.databinding.TransactionItemOrderProxyBinding

class OrderProxyItem : AdapterItem2<ProxyIpBean> {

    private lateinit var binding: TransactionItemOrderProxyBinding

    override fun onSetViews() {
    }

    override fun onUpdateViews(model: ProxyIpBean?, position: Int) {
        model ?: return
        binding.tvProxyAddress.text = "${model.protocol}://${model.host}"
        // The localized label is concatenated directly with the value, and no separator is added
        // here.
        binding.tvProxyPort.text =
            binding.root.resources.getString(R.string.basic_proxy_port) + model.port
        binding.tvProxyCountry.text =
            binding.root.resources.getString(R.string.basic_proxy_country) + model.country

    }

    override fun createBinding(inflater: LayoutInflater, parent: ViewGroup): ViewBinding {
        binding = TransactionItemOrderProxyBinding.inflate(
            inflater, parent, false
        )
        return binding
    }

    override fun getRootView(): View {
        return binding.root
    }

    override fun initItemViews(root: View) {
    }
}
