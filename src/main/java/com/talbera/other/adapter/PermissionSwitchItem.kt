/*
 * Binds a PermissionSwitchRow to a switch view and stores each change under the row's MMKV key.
 * Group rows are indented 16 dp and phone rows 40 dp, and every switch shows the stored value.
 * After storing a click, the item tells its owner through onSwitched, which lets a group change
 * redraw the list.
 */
package com.talbera.other.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.libutil.commonutil.DpToPxUtil
import com.talbera.libutil.commonutil.MMKVUtil
import com.talbera.other.databinding.OtherItemPermissionSwitchBinding

/**
 * A switch row kept under its MMKV key (on unless stored off). A phone's row (groupKey set) counts
 * only while its group's switch is off, so it is enabled only then.
 */
data class PermissionSwitchRow(val name: String, val key: String, val groupKey: String? = null)

class PermissionSwitchItem(private val onSwitched: (PermissionSwitchRow) -> Unit) : AdapterItem2<PermissionSwitchRow> {
    private lateinit var binding: OtherItemPermissionSwitchBinding

    override fun createBinding(inflater: LayoutInflater, parent: ViewGroup): ViewBinding {
        binding = OtherItemPermissionSwitchBinding.inflate(inflater, parent, false)
        return binding
    }

    override fun getRootView(): View = binding.root

    override fun initItemViews(root: View) {
    }

    override fun onSetViews() {
    }

    override fun onUpdateViews(model: PermissionSwitchRow?, position: Int) {
        if (model == null) return
        // Padding is set on every bind because a recycled view can move between a group row and a
        // phone row.
        val indent = DpToPxUtil.dip2px(binding.root.context, if (model.groupKey == null) 16f else 40f)
        binding.root.setPadding(indent, 0, binding.root.paddingRight, 0)
        binding.tvName.text = model.name
        binding.swPermission.isChecked = MMKVUtil.decodeBoolean(model.key, true)
        // An unset group key reads as on, so a phone row stays disabled until its group switch has
        // been stored off.
        binding.swPermission.isEnabled = model.groupKey == null || !MMKVUtil.decodeBoolean(model.groupKey, true)
        // The listener is replaced on each bind, so a recycled view writes to the current row's
        // key.
        binding.swPermission.setOnClickListener {
            MMKVUtil.encode(model.key, binding.swPermission.isChecked)
            onSwitched(model)
        }
    }
}
