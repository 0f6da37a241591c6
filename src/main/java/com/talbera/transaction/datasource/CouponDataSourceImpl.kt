package com.talbera.transaction.datasource

import com.talbera.basic.data.http.API_URLs
import com.talbera.transaction.api.TransactionApiInterface
import com.talbera.transaction.api.TsnApiManager

/**
 * Each call casts TsnApiManager.api to TransactionApiInterface, so any other api type throws
 * ClassCastException.
 */
class CouponDataSourceImpl {
    suspend fun fetchCouponList(couponStatus: String, currentPage: Int) =
        (TsnApiManager.api as TransactionApiInterface).fetchCoupons(couponStatus, currentPage)

    suspend fun fetchCouponsForGoods(goodsId: Long) =
        (TsnApiManager.api as TransactionApiInterface).fetchGoodsCoupons(API_URLs.GET_GOODS_COUPON_LIST, goodsId)
}
