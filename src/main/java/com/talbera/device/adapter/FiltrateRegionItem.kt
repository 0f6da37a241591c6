/*
 * Draws one region chip in the region filter: the country name in the theme color on a light theme
 * background when ItemCallback reports it selected, otherwise gray text on a light gray
 * background. The adapter holds the selection and is asked again through the callback on every
 * bind. binding is public so the adapter can relabel the fold control rows.
 */
package com.talbera.device.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.viewbinding.ViewBinding
import com.app.biz_variety.R
import com.talbera.basic.bean.ProxyRegionInfoBean
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.device.databinding.DeviceItemFiltrateGroupBinding

class FiltrateRegionItem(private val itemCallback: ItemCallback) :
    AdapterItem2<ProxyRegionInfoBean> {
    lateinit var binding: DeviceItemFiltrateGroupBinding

    override fun createBinding(inflater: LayoutInflater, parent: ViewGroup): ViewBinding {
        binding = DeviceItemFiltrateGroupBinding.inflate(inflater, parent, false)
        return binding
    }

    override fun getRootView(): View {
        return binding.root
    }

    override fun initItemViews(root: View) {
    }

    override fun onUpdateViews(model: ProxyRegionInfoBean?, position: Int) {
        // A null model leaves the row as it was last drawn.
        model ?: return

        binding.tvName.text = model.country
        // Hidden here; the adapter shows it again only for the unfold and pack up rows.
        binding.ivArrow.visibility = View.GONE

        // Both branches set the text color and the background, so a reused chip never keeps the
        // previous row's highlight.
        if (itemCallback.isRegionChecked(model.country)) {
            binding.tvName.setTextColor(ContextCompat.getColor(binding.tvName.context, R.color.var_color_theme))
            binding.root.setBackgroundResource(com.talbera.basic.R.drawable.basic_bg_theme_light_6)
        } else {
            binding.tvName.setTextColor(
                ContextCompat.getColor(
                    binding.tvName.context,
                    com.talbera.bizlibrary.R.color.base_color_666666
                )
            )
            binding.root.setBackgroundResource(com.talbera.basic.R.drawable.basic_bg_f6f6f6_6)
        }
    }

    override fun onSetViews() {
    }

    interface ItemCallback {
        fun isRegionChecked(regionName: String): Boolean
    }
}
