package com.talbera.basic.adapter

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.talbera.basic.bean.GroupBean
import com.talbera.basic.bean.InstanceBean
import com.talbera.basic.databinding.BasicItemGroupParentBinding

/**
 * The user's groups, each opening on its cloud phones, to pick phones from: one ("choice_single")
 * or up to maxCount ("choice_multiple", or "group_manage", whose groups can also be renamed and
 * deleted). A group's phones are loaded by the screen through
 * [GroupManageAdapterCallback] (mode 1: select the whole group once loaded) and handed back with
 * [addInsByGroup].
 */
class GroupAdapter(private val choiceMode: String, maxCount: Int, activity: Activity) :
    InstanceChoiceAdapter<GroupBean>(maxCount, activity, { it.groupId }) {

    interface GroupManageAdapterCallback {
        fun changeGroup(groupBean: GroupBean)
        fun deleteGroup(groupBean: GroupBean)
        fun setSelectInsCount(selectCount: Int)
        fun getAllSelectData(groupBeanList: MutableList<GroupBean>, mode: Int)
        fun getInstanceListData(groupBean: GroupBean, mode: Int)
        fun switchGroupChange(groupBean: GroupBean, groupSwitch: Boolean)
        fun switchInstanceChange(insBean: InstanceBean, insSwitch: Boolean)
    }

    private var callback: GroupManageAdapterCallback? = null
    override val single get() = choiceMode == "choice_single"

    fun setGroupManageAdapterCallback(callback: GroupManageAdapterCallback) {
        this.callback = callback
    }

    override fun onSelectedCount(count: Int) {
        callback?.setSelectInsCount(count)
    }

    override fun onInstanceSwitch(ins: InstanceBean, checked: Boolean) {
        callback?.switchInstanceChange(ins, checked)
    }

    fun clearInsListMap() = instanceListMap.clear()

    /** Loads every group's phones to select them all (mode 1). */
    fun setSelectAllData() = callback?.getAllSelectData(groupList, 1)

    /** Selects the group's loaded phones until maxCount; [selectStatus] hears true when the limit stopped it. */
    fun setSelectAllByGroup(groupBean: GroupBean, selectStatus: ((Boolean) -> Unit)? = null) {
        val full = phonesOf(groupBean).any { !select(it) }
        selectStatus?.invoke(full)
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
        val binding = convertView?.let { BasicItemGroupParentBinding.bind(it) }
            ?: BasicItemGroupParentBinding.inflate(activity.layoutInflater, parent, false)
        val group = groupList[groupPosition]
        binding.tvGroupName.text = "${group.groupName} (${group.instanceCount})"
        binding.ivArrow.rotation = if (isExpanded) 90f else 0f
        binding.cbGroup.visibility = if (single) View.GONE else View.VISIBLE
        binding.cbGroup.isChecked = isGroupSelected(group)
        binding.tvRename.visibility = if (choiceMode == "group_manage") View.VISIBLE else View.GONE
        binding.tvDelete.visibility = binding.tvRename.visibility
        binding.tvRename.setOnClickListener { callback?.changeGroup(group) }
        binding.tvDelete.setOnClickListener { callback?.deleteGroup(group) }
        binding.cbGroup.setOnClickListener {
            val checked = binding.cbGroup.isChecked
            if (!checked) {
                phonesOf(group).forEach { selectedIds -= it.instanceId }
            } else if (phonesOf(group).size < group.instanceCount) {
                callback?.getInstanceListData(group, 1)
            } else {
                setSelectAllByGroup(group)
            }
            callback?.switchGroupChange(group, checked)
            selectedInsCount()
            notifyDataSetChanged()
        }
        return binding.root
    }
}
