/*
 * Renders one failure row, writing an IFailReason's instance name and reason into an inflated item
 * layout. createBinding must run before onUpdateViews or getRootView touches the binding.
 */
package com.talbera.device.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.device.bean.IFailReason
import com.talbera.device.databinding.DeviceItemInstanceReasonBinding

/**
 * desc   : 展示实例名称及失败原因
 */
class InstanceFailItem<T : IFailReason?> : AdapterItem2<T> {
    /**
     * Set only in createBinding; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var binding: DeviceItemInstanceReasonBinding
    override fun onUpdateViews(model: T?, position: Int) {
        // A null model returns without clearing anything, so a recycled row keeps its previous
        // text.
        if (model == null) {
            return
        }
        binding.tvInstanceName.text = model.instanceName
        binding.tvReason.text = model.reason
    }

    override fun createBinding(inflater: LayoutInflater, parent: ViewGroup): ViewBinding {
        binding = DeviceItemInstanceReasonBinding.inflate(inflater, parent, false)
        return binding
    }

    override fun getRootView(): View {
        return binding.root
    }

    override fun initItemViews(root: View) {

    }

    override fun onSetViews() {

    }
}
