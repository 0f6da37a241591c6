/*
 * Bottom-sheet filter for the order list with two single-choice groups, goods type and order type.
 * The chosen values live in two fields that are seeded from the initial params, updated by clicks
 * through each FilterOptionManager, and turned into new order params on confirm. Confirm and reset
 * both set GlobalData.filtrateState, call the callback and close the sheet.
 */
package com.talbera.transaction.dialog

import android.os.Bundle
import android.view.View

import com.app.biz_variety.R
import com.talbera.basic.bean.FilterParams
import com.talbera.basic.dialog.FilterOptionManager
import com.talbera.basic.global.GlobalData
import com.talbera.bizlibrary.dialog.BaseBottomDialog2
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.transaction.databinding.TransactionDialogFiltrateOrderBinding

class OrderFiltrateDialog(
    private val initialParams: FilterParams.OrderParams = FilterParams.forOrder(),
    private val onConfirm: (FilterParams.OrderParams) -> Unit
) : BaseBottomDialog2<TransactionDialogFiltrateOrderBinding>() {

    /**
     * Held apart from initialParams so clicks can change the selection without touching the input;
     * reset sets both fields back to 0.
     */
    private var selectedSpuType: Int = initialParams.spuType
    private var selectedOrderType: Int = initialParams.orderType

    private val spuTypeOptions = FilterOptionManager()
    private val orderTypeOptions = FilterOptionManager()

    companion object {
        // Factory that builds the initial params from raw goods and order type values, e.g.
        // create(2, 1, cb) opens with proxy IP and subscription preselected.
        fun create(
            goodsType: Int,
            orderType: Int,
            onConfirm: (FilterParams.OrderParams) -> Unit
        ): OrderFiltrateDialog = OrderFiltrateDialog(
            FilterParams.forOrder(goodsType, orderType),
            onConfirm
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run before initData: views are registered here before initSelection refers to them,
        // and a disabled goods type switch zeroes selectedSpuType before it is highlighted.
        setupFilterOptions()
        initListeners()
        initData()
    }

    private fun setupFilterOptions() {
        if (!resources.getBoolean(R.bool.var_proxy_ip_checkstand_switch)) {
            binding.tvTitleGoodsType.visibility = View.GONE
            binding.glGoodsType.visibility = View.GONE
            // Clearing the value means a hidden goods type cannot reach the confirmed params, even
            // if initialParams carried one.
            selectedSpuType = 0
        }
        // Goods type options: 1 = instance, 2 = proxy IP
        spuTypeOptions.register(1, binding.tvInstance)
        spuTypeOptions.register(2, binding.tvIp)
        // Order type options: 1 = subscription, 2 = renew
        orderTypeOptions.register(1, binding.tvSubscription)
        orderTypeOptions.register(2, binding.tvRenew)
    }

    private fun initListeners() {
        binding.tvInstance.setOnFilterFastClickListener {
            // Stores whatever select returns rather than the literal value, so the field follows
            // the manager's own selection result.
            selectedSpuType = spuTypeOptions.select(1)
        }
        binding.tvIp.setOnFilterFastClickListener {
            selectedSpuType = spuTypeOptions.select(2)
        }
        binding.tvSubscription.setOnFilterFastClickListener {
            selectedOrderType = orderTypeOptions.select(1)
        }
        binding.tvRenew.setOnFilterFastClickListener {
            selectedOrderType = orderTypeOptions.select(2)
        }
        binding.ivClose.setOnFilterFastClickListener { dismiss() }
        binding.tvReset.setOnFilterFastClickListener { resetFilters() }
        binding.tvConfirm.setOnFilterFastClickListener {
            val result = FilterParams.forOrder(selectedSpuType, selectedOrderType)
            GlobalData.filtrateState = if (result.hasFilter()) {
                1
            } else {
                0
            }
            onConfirm(result)
            dismiss()
        }
    }

    private fun initData() {
        spuTypeOptions.initSelection(selectedSpuType)
        orderTypeOptions.initSelection(selectedOrderType)
    }

    private fun resetFilters() {
        selectedSpuType = 0
        selectedOrderType = 0
        spuTypeOptions.reset()
        orderTypeOptions.reset()
        GlobalData.filtrateState = 0
        // Reset also confirms: the callback receives default params and the sheet closes without
        // the user pressing confirm.
        onConfirm(FilterParams.forOrder())
        dismiss()
    }
}
