/*
 * Binds one brand-model row and shows a check mark only when its name equals the callback's
 * selected model name. Taps are reported with the row's bind-time position. The selection lives in
 * the host's ItemCallback, so the check mark changes only when the row is bound again.
 */
package com.talbera.device.adapter

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.device.bean.ModelBean
import com.talbera.device.databinding.DeviceItemBrandModelBinding
import com.talbera.libutil.commonutil.ClickUtil

class ModelItem(private val callback: ItemCallback) : AdapterItem2<ModelBean> {
    private lateinit var binding: DeviceItemBrandModelBinding
    override fun onUpdateViews(model: ModelBean?, position: Int) {
        if (model == null) {
            return
        }
        binding.tvBrandModelName.text = model.modelName
        // Resetting to INVISIBLE first means a recycled row never keeps a stale check. INVISIBLE
        // also keeps the icon's space, so the text does not shift.
        binding.ivBrandModelSelect.visibility = View.INVISIBLE
        if (TextUtils.equals(callback.getSelectedModel().modelName, model.modelName)) {
            binding.ivBrandModelSelect.visibility = View.VISIBLE
        }

        binding.root.setOnClickListener {
            handleItemClick(this, model, position, it)
        }
    }

    private fun handleItemClick(item: ModelItem, bean: ModelBean, i: Int, view: View) {
        // Taps that ClickUtil reports as fast repeats are dropped before they reach the callback.
        if (ClickUtil.isFastDoubleClick()) return
        item.callback.onModelSelected(bean, i)
    }

    override fun createBinding(inflater: LayoutInflater, parent: ViewGroup): ViewBinding {
        binding = DeviceItemBrandModelBinding.inflate(inflater, parent, false)
        return binding
    }

    override fun getRootView(): View {
        return binding.root
    }

    override fun initItemViews(root: View) {

    }

    override fun onSetViews() {

    }

    interface ItemCallback {
        fun onModelSelected(bean: ModelBean, position: Int)
        fun getSelectedModel(): ModelBean
    }
}
