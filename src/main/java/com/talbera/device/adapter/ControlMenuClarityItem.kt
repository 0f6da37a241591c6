/*
 * Renders one video clarity level in a side menu and reports taps through ItemCallback. Each
 * update compares the level with the callback's current selection to draw the highlight. When
 * operation is disabled, it greys out the row and ignores taps.
 */
package com.talbera.device.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import com.talbera.bizlibrary.R
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.device.databinding.DeviceItemCphoneControlSideMenuClarityBinding
import com.talbera.device.global.PlayerVideoQualityOptions

class ControlMenuClarityItem(
    private val operationEnabled: Boolean,
    private val itemCallback: ItemCallback,
) :
    AdapterItem2<Int> {
    interface ItemCallback {
        fun onLevelSelected(level: Int)
        fun getSelectedLevel(): Int
    }

    /**
     * Set in createBinding, which must run before getRootView or onUpdateViews.
     */
    private lateinit var binding: DeviceItemCphoneControlSideMenuClarityBinding

    override fun createBinding(inflater: LayoutInflater, parent: ViewGroup): ViewBinding {
        binding =
            DeviceItemCphoneControlSideMenuClarityBinding.inflate(inflater, parent, false)
        return binding
    }

    override fun getRootView(): View = binding.root

    override fun initItemViews(root: View) {
    }

    override fun onUpdateViews(model: Int?, position: Int) {
        model ?: return
        binding.name.text = PlayerVideoQualityOptions.getClarityName(binding.name.context, model)
        // Read from the callback on every update, so a rebind after onLevelSelected shows the new
        // highlight.
        val isSelected = itemCallback.getSelectedLevel() == model
        if (operationEnabled) {
            binding.name.setTextColor(binding.root.context.getColor(R.color.base_white))
            if (isSelected) {
                binding.itemLayout.setBackgroundResource(R.drawable.base_bg_fillet_gradual_4dbb50)
            } else {
                binding.itemLayout.background = null
            }
            binding.root.isEnabled = true
        } else {
            binding.name.setTextColor(binding.root.context.getColor(com.talbera.basic.R.color.basic_color_999999))
            binding.itemLayout.background = null
            binding.root.isEnabled = false
        }
        // Set again on every update, so the listener carries the level of the current model.
        binding.root.setOnClickListener {
            onItemClick(this, model, it)
        }
    }

    private fun onItemClick(
        item: ControlMenuClarityItem,
        level: Int, view: View,
    ) {
        // Checked again here because the listener is attached even when the row is disabled.
        if (!item.operationEnabled) {
            return
        }
        item.itemCallback.onLevelSelected(level)
    }

    override fun onSetViews() {
    }
}
