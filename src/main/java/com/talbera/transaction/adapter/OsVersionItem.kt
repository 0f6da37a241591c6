/*
 * Draws one selectable OS version option in a list and forwards taps to the owner through
 * ItemCallback. The item stores no selection: each onUpdateViews asks
 * callback.getSelectedOsVersionId and compares the answer with the row's value. A tap only reports
 * the value through onOsVersionSelected, so the owner has to change its selection and rebind rows
 * for the highlight to move. createBinding must run before onUpdateViews or getRootView, because
 * both read the lateinit binding.
 */
package com.talbera.transaction.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import com.talbera.basic.bean.ConfigBean
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.libutil.commonutil.Clog
import com.talbera.transaction.R
import com.talbera.transaction.databinding.TransactionItemOsVersionBinding

class OsVersionItem(private var callback: ItemCallback) : AdapterItem2<ConfigBean> {

    private lateinit var binding: TransactionItemOsVersionBinding

    override fun onSetViews() {
    }

    override fun onUpdateViews(model: ConfigBean?, position: Int) {
        model ?: return
        binding.tvOsVersionName.text = model.label
        Clog.e("当前版本", "currentOsVersionId==position==attributeId==${callback.getSelectedOsVersionId()}===${position}===${model.value}")
        // An exact string match between the selected id and this row's value decides the
        // highlight, so a null selected id matches no row whose value is non-null.
        if (callback.getSelectedOsVersionId() == model.value) {
            setCheckedBackground(true)
        } else {
            setCheckedBackground(false)
        }
        // The listener is attached again on every bind so that it captures the model currently
        // shown.
        binding.rlItem.setOnFilterFastClickListener {
            onOsVersionClicked(model, it)
        }
    }

    override fun createBinding(inflater: LayoutInflater, parent: ViewGroup): ViewBinding {
        binding = TransactionItemOsVersionBinding.inflate(inflater, parent, false)
        return binding
    }

    override fun getRootView(): View {
        return binding.root
    }

    override fun initItemViews(root: View) {
    }

    private fun onOsVersionClicked(bean: ConfigBean, view: View) {
        callback.onOsVersionSelected(bean.value)
    }

    /**
     * Both states set all three backgrounds, so a reused binding never keeps a highlight from an
     * earlier row.
     */
    private fun setCheckedBackground(isChecked: Boolean) {
        if (isChecked) {
            binding.ivItemBackground.setBackgroundResource(R.drawable.transaction_bg_goods_side_checked)
            binding.tvOsVersionName.setBackgroundResource(com.talbera.basic.R.drawable.basic_bg_theme_light_10)
            binding.rlItem.setBackgroundResource(com.talbera.basic.R.color.basic_translucent)
        } else {
            binding.ivItemBackground.setBackgroundResource(com.talbera.basic.R.color.basic_translucent)
            binding.tvOsVersionName.setBackgroundResource(com.talbera.basic.R.drawable.basic_bg_white_10)
            binding.rlItem.setBackgroundResource(com.talbera.basic.R.color.basic_translucent)
        }
    }

    interface ItemCallback {
        fun getSelectedOsVersionId(): String?

        fun onOsVersionSelected(version: String)
    }
}
