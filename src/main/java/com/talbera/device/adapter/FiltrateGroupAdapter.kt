/*
 * Shows filter groups as a single-choice list that folds to nine rows when there are more than
 * nine groups. While folded, positions 0 to 7 are groups and position 8 is an "unfold" row;
 * unfolding shows every group plus a trailing "pack up" row. The selection is one group id, with
 * 0L meaning none. Tapping a group toggles it and reports the group, or null when the selection
 * was cleared, to ItemClickListener. Each FiltrateGroupItem reads the current id back through its
 * callback when it is bound.
 */
package com.talbera.device.adapter

import android.view.View
import com.talbera.basic.bean.GroupBean
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.bizlibrary.adapter.BaseRvAdapter2
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.device.R

class FiltrateGroupAdapter(data: MutableList<GroupBean>, checkGroupId: Long) :
    BaseRvAdapter2<GroupBean>(data) {
    /**
     * 0L means no group is selected.
     */
    private var checkGroupId = checkGroupId
    private var itemClickListener: ItemClickListener? = null
    private var expanded = false

    /**
     * Tapping the selected group clears it, and tapping any other group selects that one: with id
     * 5 selected, tapping 5 gives 0 and tapping 7 gives 7.
     */
    private fun toggleGroup(clickGroupId: Long) {
        this.checkGroupId =
            if (this.checkGroupId != clickGroupId) clickGroupId else 0L
        // A full refresh, so the previously selected row is redrawn as well.
        notifyDataSetChanged()
    }

    fun getCheckGroupId(): Long {
        return checkGroupId
    }

    /**
     * Only stores the id; rows show it on their next bind.
     */
    fun setCheckGroupId(groupId: Long) {
        checkGroupId = groupId
    }

    /**
     * With 12 groups, folded gives 9 rows (8 groups plus unfold) and unfolded gives 13 rows (12
     * groups plus pack up at position 12). With 9 or fewer groups, expanded never becomes true, so
     * the count equals data.size.
     */
    override fun getItemCount(): Int {
        if (!expanded && data.size > 9) {
            return 9
        }
        return if (expanded) data.size + 1 else data.size
    }

    fun setItemClickListener(listener: ItemClickListener) {
        itemClickListener = listener
    }

    override fun onCreateItem(viewType: Int): AdapterItem2<GroupBean> {
        return FiltrateGroupItem(
            object : FiltrateGroupItem.ItemCallback {
                override fun getCheckedGroupId(): Long {
                    return getCheckGroupId()
                }
            }
        )
    }

    override fun onBindViewHolder(holder: BindingViewHolder<GroupBean>, position: Int) {
        // The base bind runs first; the branches below then overwrite the name and arrow for the
        // unfold and pack up rows.
        super.onBindViewHolder(holder, position)
        val item = holder.item as FiltrateGroupItem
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
            // 真实分组项（position < data.size）
            position < data.size -> {
                val bean = data[position]
                binding.tvName.text = bean.groupName
                binding.ivArrow.visibility = View.GONE
            }
            // 剩余位置不绑定内容（通常处于越界或占位）
        }
        // The position is the one captured at bind time; every change below calls
        // notifyDataSetChanged, which rebinds the rows with fresh positions.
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
                // 真实分组项：切换选择
                position < data.size -> {
                    val bean = data[position]
                    toggleGroup(bean.groupId)
                    // checkGroupId is read after toggleGroup, so null means this tap cleared the
                    // selection.
                    itemClickListener?.onGroupClick(if (checkGroupId == 0L) null else bean)
                }
                // 其他：无操作
                else -> {}
            }
        }
    }

    interface ItemClickListener {
        fun onGroupClick(bean: GroupBean?)
    }
}
