package com.talbera.transaction.bean

import java.io.Serializable

/** One SKU of a product; prices in fen. */
data class GoodsBean(
    val skuId: Long = 0,
    val skuName: String? = null,
    val skuSlogan: String? = null,
    val skuDescription: String? = null,
    val cornerIconUrl: String? = null,
    val currency: String? = null,
    val purchaseType: String? = null,
    val upgradePrice: Long = 0,
    val salePrice: Long = 0,
    val orgPrice: Long = 0,
    val afterUpgradeExpTime: Long = 0,
    val goodsType: String? = null,
    val purchaseQuantity: Int = 0,
    val maxLimit: Int = 500,
) : Serializable
