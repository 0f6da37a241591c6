/*
 * Binds one group in a move-to-group picker: the group name, its device count through the
 * basic_total_device format string, and a selected state when its id matches
 * ItemCallback.getCheckedGroupId. Taps are debounced with ClickUtil and passed to onGroupSelected.
 * The item keeps no selection of its own, so the owner must update the checked id and rebind the
 * rows to move the highlight.
 */
package com.talbera.device.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import com.talbera.basic.R
import com.talbera.basic.bean.GroupBean
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.device.databinding.DeviceItemGroupMoveBinding
import com.talbera.libutil.commonutil.ClickUtil

class GroupMoveItem(private val itemCallback: ItemCallback) : AdapterItem2<GroupBean> {
    private lateinit var binding: DeviceItemGroupMoveBinding

    override fun onUpdateViews(model: GroupBean?, position: Int) {
        model ?: return
        binding.tvGroupName.text = model.groupName
        binding.tvCount.text =
            String.format(binding.root.context.getString(R.string.basic_total_device), model.instanceCount)
        // Reset first because rows are reused; otherwise a recycled row could stay selected.
        binding.llGroup.setSelected(false)
        if (itemCallback.getCheckedGroupId() == model.groupId) {
            binding.llGroup.setSelected(true)
        }
        binding.llGroup.setOnClickListener {
            // A tap inside ClickUtil's fast-click window is dropped, so a double tap selects only
            // once.
            if (ClickUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }
            itemCallback.onGroupSelected(model)
        }
    }

    override fun createBinding(inflater: LayoutInflater, parent: ViewGroup): ViewBinding {
        binding = DeviceItemGroupMoveBinding.inflate(inflater, parent, false)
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
        fun getCheckedGroupId(): Long
        fun onGroupSelected(bean: GroupBean)
    }
}
