/*
 * Shows proxy regions as a multi-choice filter list with the same fold-to-nine-rows layout as the
 * group filter. While folded, an "unfold" row sits at position 8; when unfolded, a "pack up" row
 * follows the last region. The selection is a set of country names, seeded from a comma-separated
 * string and exported the same way through getSelectedRegionsText. Each FiltrateRegionItem asks
 * isRegionChecked through its callback when it is bound, so toggles and clearSelection only change
 * the set and refresh the list.
 */
package com.talbera.device.adapter

import android.view.View
import com.talbera.basic.bean.ProxyRegionInfoBean
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.bizlibrary.adapter.BaseRvAdapter2
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.device.R

class FiltrateRegionAdapter(data: MutableList<ProxyRegionInfoBean>, checkRegionName: String) :
    BaseRvAdapter2<ProxyRegionInfoBean>(data) {
    /**
     * LinkedHashSet drops duplicates and keeps insertion order, so the exported text lists regions
     * in the order they were chosen.
     */
    private val selectedRegions: MutableSet<String> = LinkedHashSet()
    private var expanded = false

    init {
        // Runs before any bind, so the first highlight matches the passed-in selection.
        selectedRegions.addAll(parseRegionNames(checkRegionName))
    }

    /**
     * Regions are matched by country text, not by an id, so two entries with the same country
     * toggle together.
     */
    private fun toggleRegion(regionName: String) {
        if (selectedRegions.contains(regionName)) {
            selectedRegions.remove(regionName)
        } else {
            selectedRegions.add(regionName)
        }
        notifyDataSetChanged()
    }

    /**
     * " US, ,JP" gives ["US", "JP"]; an empty or blank string gives an empty list.
     */
    private fun parseRegionNames(regionNames: String): List<String> {
        return regionNames.split(",")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
    }

    /**
     * Returns an empty string when nothing is selected; parseRegionNames turns this text back into
     * the same set.
     */
    fun getSelectedRegionsText(): String = selectedRegions.joinToString(",")

    /**
     * Counts rows the same way as the group filter: 15 regions give 9 rows folded and 16 unfolded.
     */
    override fun getItemCount(): Int {
        if (!expanded && data.size > 9) {
            return 9
        }
        return if (expanded) data.size + 1 else data.size
    }

    /**
     * Skips the refresh when nothing was selected.
     */
    fun clearSelection() {
        if (selectedRegions.isNotEmpty()) {
            selectedRegions.clear()
            notifyDataSetChanged()
        }
    }

    override fun onCreateItem(viewType: Int): AdapterItem2<ProxyRegionInfoBean> {
        return FiltrateRegionItem(
            object : FiltrateRegionItem.ItemCallback {
                override fun isRegionChecked(regionName: String): Boolean {
                    return selectedRegions.contains(regionName)
                }
            }
        )
    }

    override fun onBindViewHolder(holder: BindingViewHolder<ProxyRegionInfoBean>, position: Int) {
        // The base bind runs first; the branches below then overwrite the name and arrow for the
        // control rows.
        super.onBindViewHolder(holder, position)
        val item = holder.item as FiltrateRegionItem
        val binding = item.binding
        when {
            // 折叠态且数据大于 9 时，第 8 个位置显示「展开」项
            !expanded && data.size > 9 && position == 8 -> {
                binding.tvName.text = binding.tvName.context.resources.getString(R.string.device_unfold)
                binding.ivArrow.visibility = View.VISIBLE
                binding.ivArrow.rotation = 180f
            }
            // 展开态且位置等于总长度时，显示「收起」项
            expanded && data.size > 9 && position == data.size -> {
                binding.tvName.text =
                    binding.tvName.context.resources.getString(com.talbera.basic.R.string.basic_pack_up)
                binding.ivArrow.visibility = View.VISIBLE
                binding.ivArrow.rotation = 0f
            }
            // 真实地区项（position < data.size）
            position < data.size -> {
                val bean = data[position]
                binding.tvName.text = bean.country
                binding.ivArrow.visibility = View.GONE
            }
            // 剩余位置不绑定内容（通常处于越界或占位）
        }
        // Unlike the group adapter, a region tap notifies no listener; the owner reads the
        // selection through getSelectedRegionsText.
        binding.root.setOnFilterFastClickListener {
            when {
                // 折叠态点击第 8 个位置：展开
                !expanded && data.size > 9 && position == 8 -> {
                    expanded = true
                    notifyDataSetChanged()
                }
                // 展开态点击「收起」位：收起
                expanded && data.size > 9 && position == data.size -> {
                    expanded = false
                    notifyDataSetChanged()
                }
                // 真实地区项：切换选择
                position < data.size -> {
                    val bean = data[position]
                    toggleRegion(bean.country)
                }
                // 其他：无操作
                else -> {}
            }
        }
    }
}
