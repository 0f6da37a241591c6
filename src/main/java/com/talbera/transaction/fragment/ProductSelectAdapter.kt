package com.talbera.transaction.fragment

import com.talbera.basic.bean.ProductBean
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.bizlibrary.adapter.BaseRvAdapter2
import com.talbera.transaction.adapter.ProductSelectItem

/** The products across the top of a FiltrateProductFragment, each [itemWidth] pixels square. */
class ProductSelectAdapter(private val itemWidth: Int, private val fragment: FiltrateProductFragment, list: MutableList<ProductBean>) :
    BaseRvAdapter2<ProductBean>(list) {
    override fun onCreateItem(viewType: Int): AdapterItem2<ProductBean> = ProductSelectItem(itemWidth, ProductItemCallback(fragment))
}
