/*
 * Routes page-two grid item events to the host's callback, adding 4 to each adapter position so it
 * indexes the host's full product list; selectProduct is ignored.
 */
package com.talbera.transaction.widget

import com.talbera.basic.bean.ProductBean
import com.talbera.transaction.adapter.ProductSelectItem

internal class PageTwoItemCallback(private val host: ProductSelectPagerHost) : ProductSelectItem.ItemCallback {
    override fun selectProduct(product: ProductBean) {}
    override fun onProductClicked(position: Int) {
        val globalPosition = position + 4
        host.callback?.onProductClicked(globalPosition, host.products[globalPosition])
    }
    override fun getSelectedSpuId(): Long = host.callback?.selectedSpuId ?: 0L
}
