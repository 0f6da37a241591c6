package com.talbera.basic.bean

import java.io.Serializable

data class ProductBean(val spuId: Long = 0, val spuName: String? = null, val spuIcon: String? = null,
                       val customized: Int = 0) : Serializable

/** Customised products get their own tab when a list has both kinds. */
fun isCustomizedCategory(product: ProductBean) = product.customized == 1
