/*
 * Binds one payment method row: an icon chosen from its code, the method's name, and a checkbox
 * that reflects the selection the owner holds behind ItemCallback. When the owner has no checked
 * code yet, the row marked default both ticks itself and reports its code through
 * setDefaultPayMode, so the default choice is made while binding. Taps on the row go to
 * onPayModeClicked, and the owner must rebind rows for the checkbox to follow.
 */
package com.talbera.transaction.adapter

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.libutil.commonutil.Clog
import com.talbera.transaction.R
import com.talbera.transaction.bean.PayModeBean
import com.talbera.transaction.databinding.TransactionItemPayModeBinding

class PayModeItem(private var callback: ItemCallback) : AdapterItem2<PayModeBean> {

    private lateinit var binding: TransactionItemPayModeBinding

    override fun onSetViews() {
    }

    override fun onUpdateViews(model: PayModeBean?, position: Int) {
        model ?: return
        Clog.d("payModeCode", model.payModeName + " payModeCode:" + model.payModeCode)
        binding.ivPayIcon.setImageResource(getPayModeIconRes(model.payModeCode))
        binding.tvPayName.text = model.payModeName
        // The checkbox takes no clicks or focus itself, so the row listener is the only way to
        // change the selection. It is cleared before the checks below, so only they can leave it
        // ticked.
        binding.cbPaySelect.isClickable = false
        binding.cbPaySelect.isFocusable = false
        binding.cbPaySelect.isChecked = false
        Clog.d("payModeCode", model.payModeName + " getCheckPayModeCode:" + callback.getCheckedPayModeCode())
        // TextUtils.isEmpty treats both null and "" as no selection. Example: with a null checked
        // code, a default row with code "wx_app" calls setDefaultPayMode("wx_app") and ticks. If
        // several rows are marked default, each one reports in bind order.
        if (TextUtils.isEmpty(callback.getCheckedPayModeCode())) {
            Clog.d("payModeCode", model.payModeName + " isDefault:" + model.default)
            if (model.default) {
                callback.setDefaultPayMode(model.payModeCode)
                binding.cbPaySelect.isChecked = true
            }
        } else if (callback.getCheckedPayModeCode() == model.payModeCode) {
            binding.cbPaySelect.isChecked = true
        }
        binding.rlPayItem.setOnFilterFastClickListener {
            onPayItemClicked(model, it)
        }
    }

    override fun createBinding(inflater: LayoutInflater, parent: ViewGroup): ViewBinding {
        binding = TransactionItemPayModeBinding.inflate(inflater, parent, false)
        return binding
    }

    override fun getRootView(): View {
        return binding.root
    }

    override fun initItemViews(root: View) {
    }

    private fun getPayModeIconRes(payModeCode: String?): Int {
        // Only "alipay_app" and "wx_app" get their own icons, and any other code, null included,
        // falls back to the union icon.
        return when (payModeCode) {
            "alipay_app" -> {
                R.mipmap.transaction_ic_pay_ali
            }
            "wx_app" -> {
                R.mipmap.transaction_ic_pay_wx
            }
            else -> {
                R.mipmap.transaction_ic_pay_union
            }
        }
    }

    private fun onPayItemClicked(bean: PayModeBean, view: View) {
        callback.onPayModeClicked(bean.payModeCode)
    }

    interface ItemCallback {
        fun getCheckedPayModeCode(): String?

        fun setDefaultPayMode(payMode: String?)

        fun onPayModeClicked(payMode: String?)
    }
}
