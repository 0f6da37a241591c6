/*
 * A product as the checkout loads it: id, name, display specs and SKUs. Either list may be null.
 */
package com.talbera.transaction.bean

data class ProductDetailBean(
    val spuId: Long = 0,
    val spuName: String? = null,
    val specList: List<SpecBean>? = null,
    val skuList: List<GoodsBean>? = null,
)
