package com.talbera.transaction.biz.transaction

import androidx.fragment.app.Fragment
import com.talbera.basic.bean.CouponBean
import com.talbera.transaction.activity.ProductActivity
import com.talbera.transaction.bean.GoodsBean
import com.talbera.transaction.bean.ProductDetailBean
import com.talbera.transaction.databinding.TransactionFragmentProductBinding

/** What the checkout page's delegates see of the page. */
interface ProductHost {
    fun binding(): TransactionFragmentProductBinding
    fun fragment(): Fragment
    fun transactionActivity(): ProductActivity?
    fun pageContext(): ProductPageContext
}

/** The checkout page's state: product, chosen SKU per product, quantity, its limit, pay mode, coupon. */
class ProductPageContext {
    private var goodsCount = 1
    private var maxLimit = 500
    private var keyboardShown = false
    private var payMode: String? = null
    private val selectedGoods = mutableMapOf<Long, GoodsBean>()
    var productDetail = ProductDetailBean()
    var coupon: CouponBean? = null

    fun goodsCount() = goodsCount
    fun updateGoodsCount(count: Int) { goodsCount = count }
    fun selectedGoods() = selectedGoods
    fun productDetail() = productDetail
    fun maxLimit() = maxLimit
    fun updateMaxLimit(limit: Int) { maxLimit = limit }
    fun isKeyboardShown() = keyboardShown
    fun updateKeyboardShown(shown: Boolean) { keyboardShown = shown }
    fun payMode() = payMode
    fun updatePayMode(code: String?) { payMode = code }
    /** What the coupon takes off a price: a cash coupon its amount, a discount ("disc", tenths kept) the rest. */
    fun couponOff(price: Long) = coupon?.let { if (it.couponType == "disc") price * (100 - it.discount) / 100 else minOf(it.discount, price) } ?: 0
}
