/*
 * Shows one failure-reason chip as the failure reason followed by its code count in parentheses.
 * The selected reason and the click handling both belong to the ItemCallback owner. Highlighting
 * is applied only in onUpdateViews, so the owner must rebind the rows after the selection changes.
 */
package com.talbera.transaction.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.viewbinding.ViewBinding
import com.talbera.basic.R
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.transaction.bean.RedeemFailBean
import com.talbera.transaction.databinding.TransactionItemRedeemFialTypeBinding

class RedeemFailItem(private val itemCallback: ItemCallback) : AdapterItem2<RedeemFailBean> {

    /**
     * Is assigned in createBinding, which must run before onUpdateViews or getRootView.
     */
    private lateinit var binding: TransactionItemRedeemFialTypeBinding
    override fun onSetViews() {
    }

    override fun onUpdateViews(model: RedeemFailBean?, position: Int) {
        if (model == null) return
        // For example, failReason "Expired" with three codes displays "Expired(3)".
        binding.tvFailType.text = model.let {
            it.failReason + "(" + it.redeemCodeList.size + ")"
        }
        // Reads the current selection on every bind; an equal string gets the theme background and
        // text colour, and anything else gets the grey style.
        if (itemCallback.getSelectedReason() == model.failReason){
            binding.tvFailType.setBackgroundResource(R.drawable.basic_bg_theme_light_20)
            binding.tvFailType.setTextColor(ContextCompat.getColor(binding.tvFailType.context, com.app.biz_variety.R.color.var_color_theme))
        }else{
            binding.tvFailType.setBackgroundResource(R.drawable.basic_bg_f1f2f6_20)
            binding.tvFailType.setTextColor(ContextCompat.getColor(binding.tvFailType.context, com.talbera.bizlibrary.R.color.base_color_333333))
        }
        // Passes the bound bean to the owner, which decides what the new selection is.
        binding.rlFailTypeItem.setOnFilterFastClickListener {
            itemCallback.onFailItemClick(model)
        }
    }

    override fun createBinding(inflater: LayoutInflater, parent: ViewGroup): ViewBinding {
        binding = TransactionItemRedeemFialTypeBinding.inflate(inflater,parent,false)
       return binding
    }

    override fun getRootView(): View {
        return binding.root
    }

    override fun initItemViews(root: View) {
    }

    /**
     * The host that owns the selection implements this, and rows query it on every bind.
     */
    interface ItemCallback{
        fun onFailItemClick(data:RedeemFailBean)
        fun getSelectedReason():String
    }
}
