/*
 * Owns the pay mode list and the total price text of the checkout page. The chosen pay mode lives
 * in the page context: items read it to draw their check, and write it when a default arrives or a
 * mode is tapped. init wires the list and the pay button. updatePaymentBar recomputes the total
 * from the page context and the last price the caller set.
 */
package com.talbera.transaction.biz.transaction

import android.view.View
import com.talbera.basic.helper.report.AmountUtils
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.bizlibrary.adapter.BaseRvAdapter2
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.libutil.uiutil.widget.ToastHelper
import com.talbera.transaction.R
import com.talbera.transaction.adapter.PayModeItem
import com.talbera.transaction.bean.CalculatePriceBean
import com.talbera.transaction.bean.PayModeBean
import com.talbera.transaction.listener.PageModuleDelegate

/** The pay modes and the bottom bar: the price the server calculated, and the pay button behind the agreement check. */
class PaymentBarDelegate(private val host: ProductHost, private val onPay: () -> Unit) : PageModuleDelegate {
    /**
     * Set by the caller before updatePaymentBar. Null counts as a price of 0.
     */
    var price: CalculatePriceBean? = null
    private val payModes = object : BaseRvAdapter2<PayModeBean>(null) {
        override fun onCreateItem(viewType: Int): AdapterItem2<PayModeBean> = PayModeItem(object : PayModeItem.ItemCallback {
            override fun getCheckedPayModeCode() = host.pageContext().payMode()
            override fun setDefaultPayMode(payMode: String?) = host.pageContext().updatePayMode(payMode)
            override fun onPayModeClicked(payMode: String?) {
                host.pageContext().updatePayMode(payMode)
                // Redrawn so only the newly chosen mode shows as checked.
                notifyDataSetChanged()
            }
        })
    }

    fun setPayModes(list: List<PayModeBean>) = payModes.setData(list)

    override fun init() {
        host.binding().rvPayMode.adapter = payModes
        host.binding().tvPay.setOnFilterFastClickListener {
            val binding = host.binding()
            // A hidden agreement box does not block paying.
            if (binding.cbAgreement.visibility == View.VISIBLE && !binding.cbAgreement.isChecked) {
                ToastHelper.show(host.fragment().getString(R.string.transaction_agreement_first))
            } else {
                onPay()
            }
        }
    }

    override fun release() = Unit

    fun updatePaymentBar() {
        val context = host.pageContext()
        // The SKU chosen for the product on screen, looked up by its spuId. It is null when none
        // has been chosen yet.
        val goods = context.selectedGoods()[context.productDetail().spuId]
        // An upgrade SKU (U02) shows its upgradePrice with no coupon applied. Otherwise the
        // server's payPrice is shown minus the coupon. For example, 10000 fen with a disc coupon
        // of 80 gives 10000 − 2000 = 8000, and a cash coupon of 1500 gives 8500.
        val fen = if (goods?.purchaseType == "U02") goods.upgradePrice else (price?.payPrice ?: 0).let { it - context.couponOff(it) }
        // The server's currency wins over the SKU's. Anything but CNY, including no currency,
        // shows US$.
        val symbol = if ((price?.currency ?: goods?.currency) == "CNY") "¥" else "US$"
        host.binding().tvTotalPrice.text = symbol + AmountUtils.fen2yuan(fen)
    }
}
