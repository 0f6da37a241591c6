/*
 * Paints one filter-list row for a GroupBean through BaseRvAdapter2's AdapterItem2 steps.
 * createBinding inflates the row and keeps its binding, and getRootView returns it. onUpdateViews
 * writes the name, then picks the theme colour and light background when the row's groupId equals
 * itemCallback.getCheckedGroupId(), grey otherwise.
 */
package com.talbera.device.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.viewbinding.ViewBinding
import com.app.biz_variety.R
import com.talbera.basic.bean.GroupBean
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.device.databinding.DeviceItemFiltrateGroupBinding

/**
 * Row for one group. Whether it is the chosen one is asked of the adapter on each bind.
 */
class FiltrateGroupItem(private val itemCallback: ItemCallback) : AdapterItem2<GroupBean> {
    /**
     * Set in createBinding; reading it before then throws.
     */
    lateinit var binding: DeviceItemFiltrateGroupBinding

    override fun createBinding(inflater: LayoutInflater, parent: ViewGroup): ViewBinding {
        binding = DeviceItemFiltrateGroupBinding.inflate(inflater, parent, false)
        return binding
    }

    override fun getRootView(): View = binding.root

    override fun initItemViews(root: View) {
    }

    override fun onUpdateViews(model: GroupBean?, position: Int) {
        // A null model leaves the row as it was last bound.
        model ?: return
        binding.tvName.text = model.groupName
        // The arrow is hidden on every row.
        binding.ivArrow.visibility = View.GONE
        // Both branches set colour and background because recycled rows keep their old look. With
        // group 5 checked, only the row whose groupId is 5 turns theme-coloured.
        if (itemCallback.getCheckedGroupId() == model.groupId) {
            binding.tvName.setTextColor(ContextCompat.getColor(binding.tvName.context, R.color.var_color_theme))
            binding.root.setBackgroundResource(com.talbera.basic.R.drawable.basic_bg_theme_light_6)
        } else {
            binding.tvName.setTextColor(ContextCompat.getColor(binding.tvName.context, com.talbera.bizlibrary.R.color.base_color_666666))
            binding.root.setBackgroundResource(com.talbera.basic.R.drawable.basic_bg_f6f6f6_6)
        }
    }

    override fun onSetViews() {
    }

    /**
     * Implemented by whoever holds the current selection.
     */
    interface ItemCallback {
        fun getCheckedGroupId(): Long
    }
}
