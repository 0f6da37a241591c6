/*
 * Thin suspend wrappers that forward coupon queries to the shared TsnApiManager API; the goods
 * variant also passes a fixed endpoint constant.
 */
package com.talbera.transaction.datasource

import com.talbera.basic.data.http.API_URLs
import com.talbera.transaction.api.TsnApiManager

class CouponDataSourceImpl {
    suspend fun fetchCouponList(couponStatus: String, currentPage: Int) =
        TsnApiManager.api.fetchCoupons(couponStatus, currentPage)

    suspend fun fetchCouponsForGoods(goodsId: Long) =
        TsnApiManager.api.fetchGoodsCoupons(API_URLs.GET_GOODS_COUPON_LIST, goodsId)
}
