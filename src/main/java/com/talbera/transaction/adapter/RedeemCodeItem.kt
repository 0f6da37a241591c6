/*
 * Shows one redeem-code history record as a list row and copies its code to the clipboard when the
 * copy button is tapped. The row shows the code, a type label joined to a duration, the instance,
 * the product, the OS version and the redeem time. Rows whose code also appears in newList get a
 * different background. binding is assigned only in createBinding, so createBinding must run
 * before onUpdateViews or getRootView.
 */
package com.talbera.transaction.adapter

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.talbera.basic.DateUtil
import com.talbera.basic.bean.ExchangeResultSuccess
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.libutil.uiutil.widget.ToastHelper
import com.talbera.transaction.R
import com.talbera.transaction.bean.RedeemRecordBean
import com.talbera.transaction.databinding.TransactionItemRedeemCodeRecordBinding
import androidx.viewbinding.ViewBinding

class RedeemCodeItem(private  val newList:List<ExchangeResultSuccess>) : AdapterItem2<RedeemRecordBean> {
    /**
     * Is lateinit, so any access before createBinding throws UninitializedPropertyAccessException.
     */
    private lateinit var binding: TransactionItemRedeemCodeRecordBinding
    override fun onSetViews() {
    }

    override fun onUpdateViews(model: RedeemRecordBean?, position: Int) {
        if (model == null) return
        binding.tvCode.text = model.redeemCode
        // Only the exact string "0" selects the subscribe label; any other value, such as "1" or
        // null, selects the renew label.
        val type = if (model.redeemType == "0"){
            binding.tvDuration.context.resources.getString(com.talbera.basic.R.string.basic_subscribe)
        }else{
            binding.tvDuration.context.getString(com.talbera.basic.R.string.basic_renew)
        }
        // The label and the converted duration are joined with no separator in between.
        binding.tvDuration.text = type + DateUtil.convertMillisToHours(binding.tvDuration.context,model.redeemDuration)
        binding.tvInstanceName.text = model.instanceName
        binding.tvProductName.text = model.spuName
        binding.tvOsVersion.text = model.osVersion
        // Formats redeemTime with the pattern yyyy-MM-dd HH:mm:ss.
        binding.tvTime.text = DateUtil.timeToFormat(model.redeemTime,"yyyy-MM-dd HH:mm:ss")
        // Scans newList on every bind and matches on exact redeemCode equality; an empty newList
        // gives every row the grey background.
        val isExist = newList.any {
            it.redeemCode == model.redeemCode
        }
        if (isExist){
            binding.clItem.setBackgroundResource(com.talbera.basic.R.drawable.basic_bg_ebf9f2_10)
        }else{
            binding.clItem.setBackgroundResource(com.talbera.basic.R.drawable.basic_bg_f1f2f6_20)
        }
        // The listener is set again on each bind, so a reused row copies the code of the model it
        // currently shows.
        binding.tvCopy.setOnFilterFastClickListener {
          copyRedeemCode(model,binding,it)
        }
    }

    private fun copyRedeemCode(bean:RedeemRecordBean,binding: TransactionItemRedeemCodeRecordBinding,view:View){
        val redeemCode = bean.redeemCode
        // The cast is nullable, so a null result skips setPrimaryClip, but the success toast is
        // still shown.
        val clipboardManager = binding.tvCopy.context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        val mClipData = ClipData.newPlainText("label", redeemCode)
        clipboardManager?.setPrimaryClip(mClipData)
        ToastHelper.show(binding.tvCopy.context.resources.getString(R.string.transaction_code_succeed_copy))
    }

    override fun createBinding(inflater: LayoutInflater, parent: ViewGroup): ViewBinding {
        binding = TransactionItemRedeemCodeRecordBinding.inflate(inflater,parent,false)
        return binding
    }

    override fun getRootView(): View {
        return binding.root
    }

    override fun initItemViews(root: View) {
    }
}
