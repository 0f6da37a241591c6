/*
 * Renders one order row (creation time, goods name, status, deal-type badge, currency symbol and
 * paid amount) and forwards taps to ItemCallback. createBinding fills a lateinit binding that
 * onUpdateViews, updateDealType and getRootView all read, so it must run first. Taps pass a
 * fast-double-click check before reaching the callback.
 */
package com.talbera.transaction.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import com.talbera.basic.R
import com.talbera.basic.helper.report.AmountUtils
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.libutil.commonutil.TimeUtil
import com.luck.picture.lib.utils.DoubleUtils
import com.talbera.transaction.bean.OrderListBean
import com.talbera.transaction.databinding.TransactionItemOrderBinding

class OrderItem(
    private val itemCallback: ItemCallback
) : AdapterItem2<OrderListBean> {

    private lateinit var binding: TransactionItemOrderBinding

    override fun onUpdateViews(model: OrderListBean?, position: Int) {
        if (model == null) {
            return
        }
        // 下单时间
        binding.tvTime.text = TimeUtil.LongToDateTime(model.createTime)
        // 套餐名称
        binding.tvGoodsName.text = model.skuName
        // 订单状态
        binding.tvStatus.text = model.orderStatusLabel
        // 交易类型bizType
        updateDealType(model.bizType)
        // 币种
        val coinSymbol = if (model.currency == "CNY") "¥" else "US$"
        // Only an exact "CNY" gets "¥"; any other currency, including null, shows "US$".
        binding.tvCoinSymbol.text = coinSymbol
        // 实际支付
        val price = AmountUtils.fen2yuan(model.payPrice)
        // Uses fen2yuan on payPrice, where GoodsItem uses fen2yuanWhole for its prices.
        binding.tvPrice.text = price

        // The listener is set again on each update, so a tap always reports the model bound at
        // that time.
        binding.llItemBar.setOnClickListener {
            onOrderClick(model, it)
        }
    }

    override fun createBinding(inflater: LayoutInflater, parent: ViewGroup): ViewBinding {
        binding = TransactionItemOrderBinding.inflate(inflater, parent, false)
        return binding
    }

    override fun getRootView(): View  = binding.root

    override fun initItemViews(root: View) {

    }

    override fun onSetViews() {

    }

    private fun onOrderClick(bean: OrderListBean, view: View) {
        // When isFastDoubleClick reports true, the tap is dropped and the callback is not called.
        if (DoubleUtils.isFastDoubleClick()) {
            return
        }
        itemCallback.onOrderClicked(bean)
    }

    /**
     * Each "_proxy_ip" variant gets the same label and badge colour as its base type.
     */
    private fun updateDealType(bizType: String?) {
        // A null or unlisted bizType clears tvDealType's text and background.
        when (bizType) {
            "subscribe", "subscribe_proxy_ip" -> {
                binding.tvDealType.text =
                    binding.tvDealType.context.resources.getString(R.string.basic_subscribe)
                binding.tvDealType.setBackgroundResource(R.drawable.basic_bg_48a5fc_2)
            }
            "renewal", "renewal_proxy_ip" -> {
                binding.tvDealType.text =
                    binding.tvDealType.context.resources.getString(R.string.basic_renew)
                binding.tvDealType.setBackgroundResource(R.drawable.basic_bg_fc9b48_2)
            }
            "upgrade" -> {
                binding.tvDealType.text =
                    binding.tvDealType.context.resources.getString(R.string.basic_upgrade)
                binding.tvDealType.setBackgroundResource(R.drawable.basic_bg_3fc281_2)
            }
            else -> {
                binding.tvDealType.text = ""
                binding.tvDealType.background = null
            }
        }
    }

    interface ItemCallback {
        fun onOrderClicked(bean: OrderListBean)
    }
}
