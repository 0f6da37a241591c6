/*
 * Binds one selectable line row that shows its title and delay. The row is highlighted when its
 * lineTag matches the tag the callback reports as selected, and taps go to the callback. The host
 * owns the selection and the item only reads it on each bind, so rows must be rebound after
 * onLineSelected changes it.
 */
package com.talbera.device.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import com.talbera.basic.bean.LineSwitchBean
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.device.R
import com.talbera.device.databinding.DeviceItemLineSwitchBinding

class LineSwitchItem(private val callback: ItemCallback) : AdapterItem2<LineSwitchBean> {
    private lateinit var binding: DeviceItemLineSwitchBinding

    override fun onUpdateViews(model: LineSwitchBean?, position: Int) {
        if (model == null) {
            return
        }
        binding.tvName.text = model.title
        // The delay is printed as-is with a unit suffix; for example, a delay of 35 gives 35ms.
        binding.tvDelayValue.text = "${model.delay}ms"
        binding.root.setOnClickListener {
            handleItemClick(this, model, it)
        }
        // Both branches set a background, so a recycled row loses an old highlight. A null
        // selected tag also matches a null lineTag.
        if (callback.getSelectedLineTag() == model.lineTag) {
            binding.lineItemLayout.setBackgroundResource(R.drawable.device_bg_33_3fc281_9)
        } else {
            binding.lineItemLayout.setBackgroundResource(com.talbera.bizlibrary.R.color.base_translucent)
        }
    }

    private fun handleItemClick(item: LineSwitchItem, bean: LineSwitchBean, view: View) {
        item.callback.onLineSelected(bean)
    }

    override fun createBinding(inflater: LayoutInflater, parent: ViewGroup): ViewBinding {
        binding = DeviceItemLineSwitchBinding.inflate(inflater, parent, false)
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
        fun onLineSelected(model: LineSwitchBean)
        fun getSelectedLineTag(): String?
    }
}
