/*
 * Binds one OS option chip from a ConfigBean. The chip gets the theme style when its value equals
 * the value of the callback's selected config, and a white style otherwise. Taps are logged and
 * passed to the callback with the position captured at bind time. The host keeps the selection and
 * must rebind rows for the styling to follow it.
 */
package com.talbera.device.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.viewbinding.ViewBinding
import com.talbera.basic.R
import com.talbera.basic.bean.ConfigBean
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.device.databinding.DeviceItemOsBinding
import com.talbera.libutil.commonutil.Clog

class OsItem(private val callback: ItemCallback) : AdapterItem2<ConfigBean> {
    private lateinit var binding: DeviceItemOsBinding

    override fun onUpdateViews(model: ConfigBean?, position: Int) {
        if (model == null) {
            return
        }
        binding.tvOs.text = model.label

        val bean = callback.getSelectedConfig()
        // With no config selected, bean?.value is null, so only a model whose value is also null
        // gets the selected style.
        if (bean?.value == model.value) {
            binding.tvOs.setBackgroundResource(R.drawable.basic_bg_theme_line_theme_20_05)
            binding.tvOs.setTextColor(
                ContextCompat.getColor(binding.tvOs.context, com.app.biz_variety.R.color.var_color_theme)
            )
        } else {
            // Background and text color are both reset here, so a recycled chip drops the selected
            // styling.
            binding.tvOs.setBackgroundResource(R.drawable.basic_bg_white_line_ddd_20_05)
            binding.tvOs.setTextColor(
                ContextCompat.getColor(binding.tvOs.context, R.color.basic_color_333333)
            )
        }
        // The listener is replaced on each bind so it captures the current model and position; a
        // chip bound at position 2 reports 2.
        binding.root.setOnFilterFastClickListener { view: View ->
            handleItemClick(model, this, position, view)
        }

    }

    private fun handleItemClick(bean: ConfigBean, item: OsItem, i: Int, view: View) {
        Clog.d(
            "relpace",
            "itemClick name:${bean.label} id:${bean.value}"
        )
        item.callback.onOsSelected(bean, i)

    }

    override fun createBinding(inflater: LayoutInflater, parent: ViewGroup): ViewBinding {
        binding = DeviceItemOsBinding.inflate(inflater, parent, false)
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
        fun onOsSelected(bean: ConfigBean, position: Int)
        fun getSelectedConfig(): ConfigBean?
    }
}
