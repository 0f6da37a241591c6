/*
 * Lists the SKUs for the current product and applies the one the user picks or the one marked as
 * default. A selection is stored in the page context's selected-goods map, keyed by the product
 * detail's spuId. applyGoods then shows the SKU description and branches on the activity's deal
 * type. Subscribe toggles the quantity row and attaches GoodsCountDelegate, renewal recalculates
 * the price, and other types handle the pay mode by purchase type. setSkuList relies on the
 * adapter that init creates.
 */
package com.talbera.transaction.biz.transaction

import android.view.View

import androidx.core.content.ContextCompat

import com.talbera.basic.R
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.bizlibrary.adapter.BaseRvAdapter2
import com.talbera.bizlibrary.widget.LinearItemDecoration
import com.talbera.transaction.adapter.GoodsItem
import com.talbera.transaction.bean.GoodsBean
import com.talbera.transaction.listener.PageModuleDelegate
import com.talbera.transaction.listener.ProductCoordinator

class GoodsSelectDelegate(
    private val host: ProductHost,
    private val coordinator: ProductCoordinator,
    private val paymentBarDelegate: PaymentBarDelegate,
    private val goodsCountDelegate: GoodsCountDelegate,
) : PageModuleDelegate {
    private var adapter: BaseRvAdapter2<GoodsBean>? = null

    override fun init() {
        val context = host.pageContext()
        host.binding().rvGoodsRecommend.addItemDecoration(
            LinearItemDecoration(
                0,
                host.fragment().requireActivity().resources.getDimensionPixelSize(R.dimen.basic_item_spacing),
                ContextCompat.getColor(
                    host.fragment().requireActivity(),
                    com.talbera.bizlibrary.R.color.base_translucent
                )
            )
        )
        adapter = object : BaseRvAdapter2<GoodsBean>(null) {
            override fun onCreateItem(viewType: Int): AdapterItem2<GoodsBean> {
                // Without an activity, items are built as for a subscribe deal.
                val type = host.transactionActivity()?.dealType() ?: "subscribe"
                val goodsAdapter = this
                return GoodsItem(
                    type,
                    object : GoodsItem.ItemCallback {
                        // The default selection is stored and applied without resetting the count
                        // or redrawing the list.
                        override fun onDefaultSelected(model: GoodsBean) {
                            context.selectedGoods()[context.productDetail().spuId] = model
                            applyGoods(model)
                        }
                        override fun onGoodsSelected(model: GoodsBean) {
                            // Tapping the SKU that is already selected is ignored. A new SKU
                            // resets the count to 1 in both the context and the field before it is
                            // applied, and notifyDataSetChanged redraws the checked state read
                            // through getCheckGoodsId.
                            if (context.selectedGoods()[context.productDetail().spuId]?.skuId == model.skuId) return
                            context.updateGoodsCount(1)
                            host.binding().etGoodsCount.setText(context.goodsCount().toString())
                            context.selectedGoods()[context.productDetail().spuId] = model
                            applyGoods(model)
                            goodsAdapter.notifyDataSetChanged()
                        }

                        override fun getCheckGoodsId(): Long {
                            // 0 means no SKU is selected for this SPU.
                            return context.selectedGoods()[context.productDetail().spuId]?.skuId ?: 0
                        }
                    }
                )
            }
        }
        host.binding().rvGoodsRecommend.adapter = adapter
    }

    override fun release() {
        adapter = null
    }

    fun setSkuList(skuList: List<GoodsBean>?) {
        // A null list is replaced with an empty one, which clears the items.
        adapter?.setData(skuList ?: ArrayList())
    }

    private fun applyGoods(goodsBean: GoodsBean) {
        val binding = host.binding()
        val skuDescription = goodsBean.skuDescription
        if (skuDescription.isNullOrEmpty()) {
            binding.tvSkuIntroduction.visibility = View.GONE
        } else {
            binding.tvSkuIntroduction.visibility = View.VISIBLE
            binding.tvSkuIntroduction.text = goodsBean.skuDescription
        }
        when (host.transactionActivity()?.dealType()) {
            "subscribe" -> applySubscribeGoods(goodsBean)
            "renewal" -> coordinator.calculatePrice()
            else -> applyPurchaseGoods(goodsBean)
        }
    }

    private fun applySubscribeGoods(goodsBean: GoodsBean) {
        // G09 subscribe goods have no quantity row, so the count editor is not attached for them.
        if (goodsBean.goodsType == "G09") {
            host.binding().rlGoodsCount.visibility = View.GONE
            coordinator.calculatePrice()
        } else {
            host.binding().rlGoodsCount.visibility = View.VISIBLE
            goodsCountDelegate.attach()
            coordinator.calculatePrice()
        }
    }

    private fun applyPurchaseGoods(goodsBean: GoodsBean) {
        // U02 purchases hide the pay-mode row, clear the pay mode and refresh the payment bar
        // directly. All other purchases recalculate the price.
        if (goodsBean.purchaseType == "U02") {
            host.binding().rlPayMode.visibility = View.INVISIBLE
            host.pageContext().updatePayMode(null)
            paymentBarDelegate.updatePaymentBar()
        } else {
            coordinator.calculatePrice()
        }
    }
}
