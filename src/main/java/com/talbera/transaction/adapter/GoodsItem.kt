/*
 * Renders one purchasable goods entry in a list and reports taps and the default choice back to
 * the host through ItemCallback. createBinding picks one of two layouts from dealType and wraps it
 * in a GoodsBinding subclass. That lets onUpdateViews write the shared views through one type and
 * reach a layout's own views by cast or type check. onUpdateViews fills the name, currency and
 * price or expiry text according to purchaseType, then asks the callback for the checked id to
 * choose the checked or unchecked style. createBinding must run first: until then onUpdateViews
 * and applyCheckedStyle do nothing and getRootView throws.
 */
package com.talbera.transaction.adapter

import android.graphics.Paint
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.viewbinding.ViewBinding
import com.bumptech.glide.Glide
import com.talbera.basic.DateUtil
import com.talbera.basic.helper.report.AmountUtils
import com.talbera.bizlibrary.R
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.libutil.commonutil.Clog
import com.talbera.transaction.bean.GoodsBean
import com.talbera.transaction.databinding.TransactionItemGoodsBinding
import com.talbera.transaction.databinding.TransactionItemGoodsUpgradeBinding

class GoodsItem(
    private val dealType: String,
    private val itemCallback: ItemCallback
) : AdapterItem2<GoodsBean> {

    /**
     * Set only by createBinding and null until then, so every use goes through a null-safe call.
     */
    private var binding: GoodsBinding? = null

    override fun onUpdateViews(model: GoodsBean?, position: Int) {
        if (model == null) {
            return
        }
        binding?.also { bind ->
            // 显示角标
            if (!TextUtils.isEmpty(model.cornerIconUrl)) {
                Glide.with(bind.recommendTagView.context)
                    .load(model.cornerIconUrl)
                    .into(bind.recommendTagView)
                bind.recommendTagView.visibility = View.VISIBLE
            } else {
                bind.recommendTagView.visibility = View.GONE
            }
            // 显示名称
            bind.goodsNameView.text = model.skuName
            // 币种
            val coinSymbol = if (model.currency == "CNY") "¥" else "US$"
            // Any currency other than exactly "CNY", including null, gets the "US$" symbol.
            bind.coinSymbolView.text = coinSymbol
            if (model.purchaseType == "U02") {
                bind.priceSellingLayout.visibility = View.GONE
                // This cast needs the item to have been created with dealType "upgrade"; with the
                // common layout it throws ClassCastException. After the cast, Kotlin smart-casts
                // bind, so timeExpendView becomes reachable.
                bind as UpgradeBinding
                bind.timeExpendView.visibility = View.VISIBLE
                val interval = DateUtil.getIntervalTimes(
                    bind.timeExpendView.context,
                    model.afterUpgradeExpTime
                )
                // An empty interval shows "0" followed by the basic_second string, so the row
                // never shows a blank expiry.
                bind.timeExpendView.text = if (interval.isEmpty()) {
                    "0" + bind.rootView2.resources.getString(com.talbera.basic.R.string.basic_second)
                } else {
                    interval
                }
            } else if (model.purchaseType == "U01") {
                // 售卖价格
                bind.priceSellingLayout.visibility = View.VISIBLE
                // U01 uses the upgrade layout like U02, but shows upgradePrice instead of
                // salePrice and hides the expiry text.
                bind as UpgradeBinding
                bind.timeExpendView.visibility = View.GONE
                bind.priceSellingView.text = AmountUtils.fen2yuanWhole(model.upgradePrice)
            } else {
                // 售卖价格
                bind.priceSellingLayout.visibility = View.VISIBLE
                bind.priceSellingView.text = AmountUtils.fen2yuanWhole(model.salePrice)
                // Other purchase types can appear under either layout, so type checks replace the
                // casts used in the U01 and U02 branches.
                if (bind is UpgradeBinding) {
                    bind.timeExpendView.visibility = View.GONE
                }
                if (bind is CommonBinding) {
                    // 原始价格
                    if (model.salePrice < model.orgPrice) {
                        bind.priceOriginalView.visibility = View.VISIBLE
                        bind.priceOriginalView.text = coinSymbol + AmountUtils.fen2yuanWhole(model.orgPrice)
                        val textPaint = bind.priceOriginalView.paint
                        // This ORs in STRIKE_THRU_TEXT_FLAG, so the paint keeps its other flags.
                        textPaint?.flags = textPaint.flags or Paint.STRIKE_THRU_TEXT_FLAG
                    } else {
                        bind.priceOriginalView.visibility = View.GONE
                    }
                }
            }
            // 副标题
            bind.introductionView.text = model.skuSlogan
            Clog.d("goods_default", "${model.skuName} itemCallback.getCheckGoodsId():${itemCallback.getCheckGoodsId()}")
            // A checked id of 0 means nothing is selected yet. Position 0 then becomes the
            // default, reported through onDefaultSelected and styled as checked, and every other
            // row is unchecked. Otherwise only the row whose skuId equals the checked id is
            // checked.
            if (itemCallback.getCheckGoodsId() == 0L) {
                Clog.d("goods_default", "${model.skuName} isDefault:${position}")
                if (position == 0) {
                    itemCallback.onDefaultSelected(model)
                    applyCheckedStyle(true)
                } else {
                    applyCheckedStyle(false)
                }
            } else if (itemCallback.getCheckGoodsId() == model.skuId) {
                applyCheckedStyle(true)
            } else {
                applyCheckedStyle(false)
            }
            // The listener is set again on each update, so it always captures the model bound at
            // that time.
            bind.goodsItemLayout.setOnFilterFastClickListener {
                onGoodsClick(model, it)
            }
        }
    }

    /**
     * Only dealType "upgrade" selects the upgrade layout; any other value, including an empty one,
     * gets the common layout. The wrapper is kept in binding and only the raw ViewBinding is
     * returned.
     */
    override fun createBinding(inflater: LayoutInflater, parent: ViewGroup): ViewBinding {
        val newBinding = if (dealType == "upgrade") {
            val uBinding = TransactionItemGoodsUpgradeBinding.inflate(inflater, parent, false)
            UpgradeBinding(uBinding)
        } else {
            val cBinding = TransactionItemGoodsBinding.inflate(inflater, parent, false)
            CommonBinding(cBinding)
        }
        binding = newBinding
        return newBinding.binding
    }

    /**
     * Throws until createBinding has stored a binding.
     */
    override fun getRootView(): View {
        return binding?.rootView2 ?: throw IllegalStateException("Binding not initialized")
    }

    override fun initItemViews(root: View) {
    }

    override fun onSetViews() {
        // Do nothing here, views are initialized in onUpdateViews
    }

    /**
     * Within this class, the checked style changes only when onUpdateViews runs again and reads
     * the checked id.
     */
    private fun onGoodsClick(bean: GoodsBean, view: View) {
        itemCallback.onGoodsSelected(bean)
    }

    /**
     * Switches the name colour, item background, side background and introduction background and
     * text colour together between the checked and unchecked resources. It does nothing while
     * binding is null.
     */
    private fun applyCheckedStyle(isCheck: Boolean) {
        binding?.also { bind ->
            val context = bind.rootView2.context
            if (isCheck) {
                bind.goodsNameView.setTextColor(ContextCompat.getColor(context, R.color.base_color_333333))
                bind.goodsItemLayout.setBackgroundResource(com.talbera.basic.R.drawable.basic_bg_theme_light_10)
                bind.backgroundView.setBackgroundResource(com.talbera.transaction.R.drawable.transaction_bg_goods_side_checked)
                bind.introductionView.setBackgroundResource(com.talbera.transaction.R.drawable.transaction_bg_goods_bottom_checked)
                bind.introductionView.setTextColor(
                    bind.rootView2.context.resources.getColor(R.color.base_white)
                )
            } else {
                bind.goodsNameView.setTextColor(ContextCompat.getColor(bind.rootView2.context, R.color.base_color_666666))
                bind.goodsItemLayout.setBackgroundResource(com.talbera.basic.R.drawable.basic_bg_white_10)
                bind.backgroundView.setBackgroundResource(com.talbera.basic.R.color.basic_translucent)
                bind.introductionView.setBackgroundResource(com.talbera.basic.R.color.basic_translucent)
                bind.introductionView.setTextColor(
                    bind.rootView2.context.resources.getColor(R.color.base_color_999999)
                )
            }
        }
    }

    /**
     * getCheckGoodsId returning 0 is read by onUpdateViews as "no selection", which triggers the
     * default pick at position 0.
     */
    interface ItemCallback {
        fun onGoodsSelected(model: GoodsBean)
        fun getCheckGoodsId(): Long
        fun onDefaultSelected(model: GoodsBean)
    }

    /**
     * Exposes the views both layouts share, so onUpdateViews and applyCheckedStyle need no
     * branching for them. Each subclass adds the one view only its own layout has.
     */
    private sealed class GoodsBinding {
        abstract val binding: ViewBinding
        abstract val backgroundView: AppCompatImageView
        abstract val recommendTagView: AppCompatImageView
        abstract val goodsItemLayout: RelativeLayout
        abstract val priceSellingLayout: RelativeLayout
        abstract val rootView2: View
        abstract val coinSymbolView: AppCompatTextView
        abstract val goodsNameView: AppCompatTextView
        abstract val introductionView: AppCompatTextView
        abstract val priceSellingView: AppCompatTextView
    }

    /**
     * Every property is a getter, so each access reads the field from the wrapped binding.
     */
    private class CommonBinding(override val binding: TransactionItemGoodsBinding) : GoodsBinding() {
        override val backgroundView: AppCompatImageView
            get() = binding.ivItemBackground
        override val recommendTagView: AppCompatImageView
            get() = binding.ivRecommendTag
        override val goodsItemLayout: RelativeLayout
            get() = binding.rlGoodsItem
        override val priceSellingLayout: RelativeLayout
            get() = binding.rlPriceSelling
        override val rootView2: View
            get() = binding.root
        override val coinSymbolView: AppCompatTextView
            get() = binding.tvCoinSymbol
        override val goodsNameView: AppCompatTextView
            get() = binding.tvGoodsName
        override val introductionView: AppCompatTextView
            get() = binding.tvIntroduction
        override val priceSellingView: AppCompatTextView
            get() = binding.tvPriceSelling
        val priceOriginalView: AppCompatTextView
            get() = binding.tvPriceOriginal
    }

    private class UpgradeBinding(override val binding: TransactionItemGoodsUpgradeBinding) : GoodsBinding() {
        override val backgroundView: AppCompatImageView
            get() = binding.ivItemBackground
        override val recommendTagView: AppCompatImageView
            get() = binding.ivRecommendTag
        override val goodsItemLayout: RelativeLayout
            get() = binding.rlGoodsItem
        override val priceSellingLayout: RelativeLayout
            get() = binding.rlPriceSelling
        override val rootView2: View
            get() = binding.root
        override val coinSymbolView: AppCompatTextView
            get() = binding.tvCoinSymbol
        override val goodsNameView: AppCompatTextView
            get() = binding.tvGoodsName
        override val introductionView: AppCompatTextView
            get() = binding.tvIntroduction
        override val priceSellingView: AppCompatTextView
            get() = binding.tvPriceSelling
        val timeExpendView: AppCompatTextView
            get() = binding.tvTimeExpend
    }
}
