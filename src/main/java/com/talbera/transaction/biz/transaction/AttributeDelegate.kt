/*
 * Shows the product's spec list in the attribute RecyclerView. init must run before
 * bindAttributes, which hides the list when the specs are null or empty and otherwise passes them
 * to the adapter.
 */
package com.talbera.transaction.biz.transaction

import android.view.View

import com.talbera.transaction.bean.ProductDetailBean
import com.talbera.transaction.listener.PageModuleDelegate

class AttributeDelegate(private val host: ProductHost) : PageModuleDelegate {
	private var adapter: AttributeAdapter? = null

	override fun init() {
		adapter = AttributeAdapter()
		host.binding().rvProductAttribute.adapter = adapter
	}

	override fun release() {
		adapter = null
	}

	fun bindAttributes(pageBean: ProductDetailBean) {
		if (pageBean.specList.isNullOrEmpty()) {
			host.binding().rvProductAttribute.visibility = View.GONE
            return
		}
		host.binding().rvProductAttribute.visibility = View.VISIBLE
		adapter?.setData(pageBean.specList)
	}
}
