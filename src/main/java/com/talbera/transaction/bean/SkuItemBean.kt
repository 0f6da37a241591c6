/*
 * One line of a price or pay request: product id, quantity and a remark.
 */
package com.talbera.transaction.bean

data class SkuItemBean(val spuId: Long, val quantity: Int, val remark: String)
