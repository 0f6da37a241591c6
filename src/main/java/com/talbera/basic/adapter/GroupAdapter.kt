package com.talbera.basic.adapter

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import com.talbera.basic.R
import com.talbera.basic.bean.GroupBean
import com.talbera.basic.bean.InstanceBean
import com.talbera.basic.databinding.BasicItemGroupChildBinding
import com.talbera.basic.databinding.BasicItemGroupParentBinding
import com.talbera.libutil.uiutil.widget.ToastHelper

/**
 * The user's groups, each opening on its cloud phones, to pick phones from: one ("choice_single")
 * or up to [maxCount] ("choice_multiple", or "group_manage", whose groups can also be renamed and
 * deleted). A group's phones are loaded by the screen through
 * [GroupManageAdapterCallback] (mode 1: select the whole group once loaded) and handed back with
 * [addInsByGroup].
 */
class GroupAdapter(private val choiceMode: String, private val maxCount: Int, private val activity: Activity) :
    BaseExpandableListAdapter() {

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
    private val groupList = mutableListOf<GroupBean>()
    val instanceListMap = mutableMapOf<Long, MutableList<InstanceBean>>()
    private val selectedIds = linkedSetOf<Long>()

    /** The chosen phones, group by group. */
    val selectedInsList: MutableList<InstanceBean>
        get() = groupList.flatMap { instanceListMap[it.groupId].orEmpty() }.filter { it.instanceId in selectedIds }
            .distinctBy { it.instanceId }.toMutableList()

    fun setGroupManageAdapterCallback(callback: GroupManageAdapterCallback) {
        this.callback = callback
    }

    fun updateGroupList(list: List<GroupBean>) {
        groupList.clear()
        groupList.addAll(list)
        notifyDataSetChanged()
    }

    fun addInsByGroup(list: MutableList<InstanceBean>, groupId: Long) {
        instanceListMap[groupId] = list
    }

    fun clearInsListMap() = instanceListMap.clear()

    /** Loads every group's phones to select them all (mode 1). */
    fun setSelectAllData() = callback?.getAllSelectData(groupList, 1)

    fun cancelSelectAll() {
        selectedIds.clear()
        selectedInsCount()
        notifyDataSetChanged()
    }

    /** Selects the group's loaded phones until [maxCount]; [selectStatus] hears true when the limit stopped it. */
    fun setSelectAllByGroup(groupBean: GroupBean, selectStatus: ((Boolean) -> Unit)? = null) {
        val full = instanceListMap[groupBean.groupId].orEmpty().any { !select(it) }
        selectStatus?.invoke(full)
    }

    fun selectedInsCount() = callback?.setSelectInsCount(selectedIds.size)

    /** Adds [ins] to the choice; false, with a tip, when the limit is reached. */
    private fun select(ins: InstanceBean): Boolean {
        if (choiceMode == "choice_single") selectedIds.clear()
        if (ins.instanceId !in selectedIds && selectedIds.size >= maxCount) {
            ToastHelper.show(activity.getString(R.string.basic_select_at_most, maxCount))
            return false
        }
        selectedIds += ins.instanceId
        return true
    }

    private fun isGroupSelected(group: GroupBean): Boolean {
        val list = instanceListMap[group.groupId].orEmpty()
        return list.isNotEmpty() && list.all { it.instanceId in selectedIds }
    }

    override fun getGroupCount() = groupList.size

    override fun getChildrenCount(groupPosition: Int) = instanceListMap[groupList[groupPosition].groupId]?.size ?: 0

    override fun getGroup(groupPosition: Int): Any = groupList[groupPosition]

    override fun getChild(groupPosition: Int, childPosition: Int): Any = instanceListMap[groupList[groupPosition].groupId]!![childPosition]

    override fun getGroupId(groupPosition: Int) = groupList[groupPosition].groupId

    override fun getChildId(groupPosition: Int, childPosition: Int) = (getChild(groupPosition, childPosition) as InstanceBean).instanceId

    override fun hasStableIds() = true

    override fun isChildSelectable(groupPosition: Int, childPosition: Int) = true

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
        val binding = convertView?.let { BasicItemGroupParentBinding.bind(it) }
            ?: BasicItemGroupParentBinding.inflate(activity.layoutInflater, parent, false)
        val group = groupList[groupPosition]
        binding.tvGroupName.text = "${group.groupName} (${group.instanceCount})"
        binding.ivArrow.rotation = if (isExpanded) 90f else 0f
        binding.cbGroup.visibility = if (choiceMode == "choice_single") View.GONE else View.VISIBLE
        binding.cbGroup.isChecked = isGroupSelected(group)
        binding.tvRename.visibility = if (choiceMode == "group_manage") View.VISIBLE else View.GONE
        binding.tvDelete.visibility = binding.tvRename.visibility
        binding.tvRename.setOnClickListener { callback?.changeGroup(group) }
        binding.tvDelete.setOnClickListener { callback?.deleteGroup(group) }
        binding.cbGroup.setOnClickListener {
            val checked = binding.cbGroup.isChecked
            if (!checked) {
                instanceListMap[group.groupId].orEmpty().forEach { selectedIds -= it.instanceId }
            } else if (instanceListMap[group.groupId].orEmpty().size < group.instanceCount) {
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

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
        val binding = convertView?.let { BasicItemGroupChildBinding.bind(it) }
            ?: BasicItemGroupChildBinding.inflate(activity.layoutInflater, parent, false)
        val ins = getChild(groupPosition, childPosition) as InstanceBean
        binding.tvInstanceName.text = ins.instanceName
        binding.cbInstance.isChecked = ins.instanceId in selectedIds
        binding.root.setOnClickListener {
            val checked = ins.instanceId !in selectedIds
            if (checked) select(ins) else selectedIds -= ins.instanceId
            callback?.switchInstanceChange(ins, checked)
            selectedInsCount()
            notifyDataSetChanged()
        }
        return binding.root
    }
}
