/*
 * Wraps the shared TsnApiManager API for pricing, payment modes, product detail, product lists,
 * goods spec and categories. Most methods forward their arguments unchanged; only calculatePrice
 * builds a request body before calling.
 */
package com.talbera.transaction.datasource

import com.talbera.basic.bean.ApiBaseResult
import com.talbera.transaction.bean.CalculatePriceBean
import com.talbera.transaction.api.TsnApiManager
import com.talbera.transaction.bean.CalculatePriceRequestBean
import com.talbera.transaction.bean.SkuItemBean

class TransactionDataSourceImpl {
    /**
     * Wraps one item into a one-element list with an empty remark, so each call prices exactly one
     * line; e.g. calculatePrice(5, 3) sends a single item with quantity 3.
     */
    suspend fun calculatePrice(skuId: Long, count: Int): ApiBaseResult<CalculatePriceBean?>? {
        val skuItemList = mutableListOf<SkuItemBean>().apply {
            add(
                SkuItemBean(
                    spuId = skuId,
                    quantity = count,
                    remark = ""
                )
            )
        }
        val calculatePriceRequestBean = CalculatePriceRequestBean( skuItemList)
        // Returns the nullable API result as is, so callers must handle both a null result and a
        // null data payload.
        return TsnApiManager.api.calculatePrice(calculatePriceRequestBean)
    }

    suspend fun fetchGoodsInfo(goodsId: Long) =
        TsnApiManager.api.fetchCouponByGood(goodsId)

    /**
     * Always passes the fixed argument 1; callers cannot choose it.
     */
    suspend fun fetchTypeList() =
        TsnApiManager.api.fetchPayModes(1)

    suspend fun fetchSpuDetail(
        spuId: Long,
        bizType: String,
        proxyType: String,
        instanceId: Long
    ) = TsnApiManager.api.fetchProductDetail(
        spuId,
        bizType,
        proxyType,
        instanceId
    )

    suspend fun fetchInstanceProducts(
        bizType: String,
        instanceId: Long,
        productType: String,
        allProduct: Int
    ) = TsnApiManager.api.fetchProductList(
        bizType,
        instanceId,
        productType,
        allProduct
    )

    suspend fun fetchGoodsSpec(goodsId: Long) =
        TsnApiManager.api.fetchRetainGood(goodsId)

    suspend fun fetchProductCategories(productType: String) =
        TsnApiManager.api.fetchSpuSimpleList(productType)
}
