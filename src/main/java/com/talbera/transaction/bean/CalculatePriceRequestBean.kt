/*
 * Body of a price calculation request: the SKU items to be priced.
 */
package com.talbera.transaction.bean

data class CalculatePriceRequestBean(val items: List<SkuItemBean>)
