/*
 * Passes product-strip events to FiltrateProductFragment: binding seeds the selection only while
 * none is chosen, a click switches the product and reloads its groups, and the selected spu is
 * read back from the fragment.
 */
package com.talbera.transaction.fragment

import com.talbera.basic.bean.ProductBean
import com.talbera.transaction.adapter.ProductSelectItem

class ProductItemCallback(private val fragment: FiltrateProductFragment) : ProductSelectItem.ItemCallback {
    override fun selectProduct(model: ProductBean) {
        if (fragment.currentSpuId == 0L) {
            fragment.currentSpuId = model.spuId
        }
    }

    override fun onProductClicked(position: Int) {
        val selectedProduct = fragment.productList[position]
        fragment.applySelectedProduct(selectedProduct, true)
    }

    override fun getSelectedSpuId(): Long {
        return fragment.currentSpuId
    }
}
