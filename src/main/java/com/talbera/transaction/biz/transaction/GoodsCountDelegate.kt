/*
 * Drives the goods quantity editor and watches the soft keyboard on the product page. attach binds
 * the edit text and the plus and minus buttons once, then registers a global layout listener on
 * the activity root view. It is called directly or through attachIfSubscribe for subscribe deals.
 * release removes that listener and lets attach run again. Quantity, max limit, selected goods and
 * keyboard state all live in the host's page context. Each accepted edit writes the count there
 * and asks the coordinator to recalculate the price once goods are selected. The buttons only
 * change the text, so all clamping happens in the text watcher.
 */
package com.talbera.transaction.biz.transaction

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

import com.talbera.basic.R as BasicR
import com.talbera.libutil.uiutil.widget.ToastHelper
import com.talbera.transaction.R
import com.talbera.transaction.bean.GoodsBean
import com.talbera.transaction.listener.PageModuleDelegate
import com.talbera.transaction.listener.ProductCoordinator

import android.text.Editable
import android.text.TextWatcher

/**
 * 数量输入框与键盘显隐监听
 */
class GoodsCountDelegate(
    private val host: ProductHost,
    private val coordinator: ProductCoordinator,
) : PageModuleDelegate {
    /**
     * Guards attach so that listeners are added only once, until release resets the flag.
     */
    private var initialized = false
    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    override fun init() {}
    override fun release() {
        val listener = layoutListener
        if (listener != null) {
            host.fragment().activity?.window?.decorView?.rootView?.viewTreeObserver
                ?.removeOnGlobalLayoutListener(listener)
        }
        layoutListener = null
        initialized = false
    }

    /** 设置数量 UI */
    fun attach() {
        if (initialized) return
        initialized = true
        bindQuantityEditor()
        registerLayoutListener()
    }

    /** 仅订阅时开启数量输入 */
    fun attachIfSubscribe() {
        if (host.transactionActivity()?.dealType() != "subscribe") return
        attach()
    }

    private fun bindQuantityEditor() {
        val context = host.pageContext()
        val binding = host.binding()
        // Seeds the editor from the stored count and places the cursor at the end.
        binding.etGoodsCount.setText(context.goodsCount().toString())
        binding.etGoodsCount.setSelection(binding.etGoodsCount.text.toString().length)
        binding.etGoodsCount.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {

            }

            override fun afterTextChanged(s: Editable?) {
                if (s.toString().isEmpty()) {
                    // An empty field counts as 1 in the context but stays empty on screen.
                    // clearEmptyQuantity writes "1" back when the keyboard closes.
                    context.updateGoodsCount(1)
                } else {
                    val select = s.toString().toInt()
                    val checkGoods = context.selectedGoods()[context.productDetail().spuId]
                    // The limit is refreshed on every edit from the goods selected for the current
                    // SPU, and it defaults to 500 when none is selected.
                    context.updateMaxLimit(checkGoods?.maxLimit ?: 500)
                    // An out-of-range value is rewritten in the field, which runs this watcher
                    // again with the clamped value. For example, with a limit of 500, typing 600
                    // sets the text to 500, stores 500 and shows the limit toast.
                    when {
                        select < 1 -> {
                            binding.etGoodsCount.setText("1")
                            context.updateGoodsCount(1)
                        }
                        select > context.maxLimit() -> {
                            binding.etGoodsCount.setText(context.maxLimit().toString())
                            context.updateGoodsCount(context.maxLimit())
                            ToastHelper.show(
                                buildQuantityLimitMessage(
                                    checkGoods,
                                    context.maxLimit()
                                )
                            )
                        }
                        else -> context.updateGoodsCount(select)
                    }
                }
                // Clamping can leave the field shorter than the watched text, as when 5000 becomes
                // 500. In that case the cursor is not moved, because s.length would fall past the
                // end of the field.
                if (s != null && s.length <= binding.etGoodsCount.text.length) binding.etGoodsCount.setSelection(
                    s.length
                )
                // The price is recalculated only after goods for the current SPU have been
                // selected.
                if (context.selectedGoods()[context.productDetail().spuId] == null) return
                coordinator.calculatePrice()
            }

        })
        binding.ivGoodsSubtract.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val count = context.goodsCount()
                // The minus button stops at 1. The new text goes through the watcher, which
                // updates the context.
                if (count <= 1) return
                binding.etGoodsCount.setText((count - 1).toString())
            }
        })
        binding.ivGoodsAdd.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val count = context.goodsCount()
                // At the limit, the plus button only shows the toast, instead of writing a count
                // that the watcher would have to clamp.
                if (count >= context.maxLimit()) {
                    ToastHelper.show(
                        buildQuantityLimitMessage(
                            context.selectedGoods()[context.productDetail().spuId],
                            context.maxLimit()
                        )
                    )
                    return
                }
                binding.etGoodsCount.setText((count + 1).toString())
            }
        })
    }

    /**
     * G08 goods with a purchaseQuantity of 0 get the plain limit text, and other G08 goods get the
     * purchase-limit text with the subscribe label. Any other goods, including null, get the
     * maximum-quantity text with the limit appended, so a limit of 5 adds "5" after the sentence.
     */
    private fun buildQuantityLimitMessage(currentGoods: GoodsBean?, limitCount: Int): String {
        val resources = host.fragment().resources
        return if (currentGoods?.goodsType == "G08") {
            if (currentGoods.purchaseQuantity == 0) {
                String.format(
                    resources.getString(R.string.transaction_limit_quantity),
                    limitCount
                )
            } else {
                String.format(
                    resources.getString(R.string.transaction_limit_quantity_purchase),
                    resources.getString(BasicR.string.basic_subscribe),
                    limitCount
                )
            }
        } else {
            String.format(
                resources.getString(R.string.transaction_maximum_quantity),
                resources.getString(BasicR.string.basic_subscribe)
            ) + limitCount
        }
    }

    /**
     * Runs when the keyboard hides. It drops focus and turns an empty field back into 1, which
     * matches the count the watcher already stored for empty input.
     */
    private fun clearEmptyQuantity() {
        val binding = host.binding()
        val context = host.pageContext()
        if (binding.etGoodsCount.hasFocus()) {
            binding.etGoodsCount.clearFocus()
        }
        if (binding.etGoodsCount.text.isNullOrEmpty()) {
            binding.etGoodsCount.setText("1")
            context.updateGoodsCount(1)
        }
    }

    private fun registerLayoutListener() {
        val rootView = host.fragment().activity?.window?.decorView?.rootView ?: return
        // The listener is kept in a field so that release can remove the same instance.
        layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            onLayoutChanged(rootView, this)
        }
        rootView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
    }

    private fun onLayoutChanged(view: View, delegate: GoodsCountDelegate) {
        val rect = Rect()
        view.getWindowVisibleDisplayFrame(rect)
        val screenHeight = view.rootView.height
        val keypadHeight = screenHeight - rect.bottom
        // The keyboard counts as open when the area hidden below the visible frame is more than
        // 15% of the root height. For example, on a 2000px root with rect.bottom at 1200, 800 is
        // greater than 300, so it is open.
        val isOpen = keypadHeight > screenHeight * 0.15
        val context = host.pageContext()
        // Only a change of state is acted on, so repeated layout passes while the keyboard stays
        // up or down do nothing.
        if (context.isKeyboardShown() != isOpen) {
            context.updateKeyboardShown(isOpen)
            if (!context.isKeyboardShown()) {
                delegate.clearEmptyQuantity()
            }
        }
    }
}
