/*
 * Shows two selectable lists: proxy products fetched for the proxy_ip category and proxy types
 * from the global config. The current choices are kept in spu and type. Each item asks its
 * callback for the selected id or value, and on a tap the callback stores the choice and redraws
 * the whole list. The first product and the first type start selected. Next passes the chosen
 * spuId and type value to ProductActivity.
 */
package com.talbera.transaction.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.talbera.basic.bean.ConfigBean
import com.talbera.basic.bean.ProductBean
import com.talbera.basic.data.network.flow.requestApi
import com.talbera.basic.global.GlobalData
import com.talbera.bizlibrary.activity.BaseTitleActivity
import com.talbera.bizlibrary.adapter.BaseRvAdapter2
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.libutil.uiutil.widget.ToastHelper
import com.talbera.transaction.R
import com.talbera.transaction.adapter.ProxySpuItem
import com.talbera.transaction.adapter.ProxyTypeItem
import com.talbera.transaction.databinding.TransactionActivityProxySubscribeBinding
import com.talbera.transaction.datasource.TransactionDataSourceImpl
import kotlinx.coroutines.launch

/** Buying proxy IPs: pick a proxy product (quality) and a proxy type, then check out the product for that type. */
class ProxySubscribeActivity : BaseTitleActivity() {
    private lateinit var viewBinding: TransactionActivityProxySubscribeBinding
    private var spu: ProductBean? = null
    /**
     * This is null when the config list is empty.
     */
    private var type = GlobalData.configProxyTypeList.firstOrNull()

    private val spuAdapter = object : BaseRvAdapter2<ProductBean>(null) {
        override fun onCreateItem(viewType: Int) = ProxySpuItem(object : ProxySpuItem.ItemCallback {
            // With no product chosen, 0 is returned for the items to compare against.
            override fun getSelectedSpuId() = spu?.spuId ?: 0L
            override fun onSpuSelected(proxySpu: ProductBean?) {
                spu = proxySpu
                // The whole list is redrawn so the previously selected row loses its mark.
                notifyDataSetChanged()
            }
        })
    }

    private val typeAdapter = object : BaseRvAdapter2<ConfigBean>(null) {
        override fun onCreateItem(viewType: Int) = ProxyTypeItem(object : ProxyTypeItem.ItemCallback {
            override fun getSelectedValue() = type?.value
            override fun onTypeSelected(proxyType: ConfigBean?) {
                type = proxyType
                notifyDataSetChanged()
            }
        })
    }

    override fun getContentLayout(): View = viewBinding.root

    override fun onCreate(savedInstanceState: Bundle?) {
        viewBinding = TransactionActivityProxySubscribeBinding.inflate(layoutInflater)
        // The binding is inflated first because getContentLayout reads it.
        super.onCreate(savedInstanceState)
        setTitleBar(R.string.transaction_buy_proxy)
        viewBinding.rvSpu.adapter = spuAdapter
        viewBinding.rvType.adapter = typeAdapter
        typeAdapter.setData(GlobalData.configProxyTypeList)
        viewBinding.tvNext.setOnFilterFastClickListener {
            // Next does nothing until a product is chosen, for instance before the request returns
            // or when it returns no products.
            val product = spu ?: return@setOnFilterFastClickListener
            // With no type chosen, an empty ip_type is sent.
            startActivity(Intent(this, ProductActivity::class.java).putExtra("spu_id", product.spuId).putExtra("ip_type", type?.value ?: ""))
        }
        // Runs in lifecycleScope, so the request ends with the activity. A failure only shows its
        // message as a toast.
        lifecycleScope.launch {
            requestApi({ _, msg -> ToastHelper.show(msg) }, { list, _ ->
                spu = list?.firstOrNull()
                spuAdapter.setData(list.orEmpty())
            }) { TransactionDataSourceImpl().fetchProductCategories("proxy_ip") }
        }
    }
}
