package com.talbera.transaction.biz.transaction

import android.view.View
import com.talbera.basic.helper.report.AmountUtils
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.libutil.uiutil.widget.ToastHelper
import com.talbera.transaction.R
import com.talbera.transaction.bean.CalculatePriceBean
import com.talbera.transaction.listener.PageModuleDelegate

/** The bottom bar: the price the server calculated, and the pay button behind the agreement check. */
class PaymentBarDelegate(private val host: ProductHost, private val onPay: () -> Unit) : PageModuleDelegate {
    var price: CalculatePriceBean? = null

    override fun init() {
        host.binding().tvPay.setOnFilterFastClickListener {
            val binding = host.binding()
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
        val goods = context.selectedGoods()[context.productDetail().spuId]
        val fen = if (goods?.purchaseType == "U02") goods.upgradePrice else price?.payPrice ?: 0
        val symbol = if ((price?.currency ?: goods?.currency) == "CNY") "¥" else "US$"
        host.binding().tvTotalPrice.text = symbol + AmountUtils.fen2yuan(fen)
    }
}
