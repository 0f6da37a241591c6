package com.talbera.basic.adapter

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import com.talbera.basic.R
import com.talbera.basic.bean.InstanceBean
import com.talbera.basic.bean.ProxyIpBean
import com.talbera.basic.databinding.BasicItemGroupChildBinding
import com.talbera.basic.databinding.BasicItemGroupParentBinding
import com.talbera.libutil.uiutil.widget.ToastHelper

/**
 * Proxies, each opening on the cloud phones bound to it, to pick up to [maxCount] phones from. A
 * proxy's phones are loaded by the screen through [ProxyInsSelectCallback] (mode 1: select them all
 * once loaded) and handed back with [addInsByGroup].
 */
class ProxyListAdapter(private val maxCount: Int, private val activity: Activity) : BaseExpandableListAdapter() {

    interface ProxyInsSelectCallback {
        fun getAllSelectData(groupBeanList: MutableList<ProxyIpBean>, selectType: Int)
        fun getInstanceListData(groupBean: ProxyIpBean, nextPage: Int)
        fun deleteGroup(groupBean: ProxyIpBean?)
        fun changeGroup(groupBean: ProxyIpBean?)
        fun switchGroupChange(groupBean: ProxyIpBean?, switch: Boolean)
        fun switchInstanceChange(insBean: InstanceBean?, switch: Boolean)
        fun setSelectInsCount(selectInsCount: Int)
    }

    private var callback: ProxyInsSelectCallback? = null
    private val groupList = mutableListOf<ProxyIpBean>()
    val instanceListMap = mutableMapOf<Long, MutableList<InstanceBean>>()
    private val selectedIds = linkedSetOf<Long>()

    /** The chosen phones, proxy by proxy. */
    val selectedInsList: MutableList<InstanceBean>
        get() = groupList.flatMap { instanceListMap[it.proxyIpId].orEmpty() }.filter { it.instanceId in selectedIds }
            .distinctBy { it.instanceId }.toMutableList()

    fun setGroupManageAdapterCallback(callback: ProxyInsSelectCallback) {
        this.callback = callback
    }

    fun updateGroupList(list: List<ProxyIpBean>) {
        groupList.clear()
        groupList.addAll(list)
        notifyDataSetChanged()
    }

    fun addInsByGroup(list: MutableList<InstanceBean>, proxyIpId: Long) {
        instanceListMap[proxyIpId] = list
    }

    /** Loads every proxy's phones to select them all (mode 1). */
    fun setSelectAllData() = callback?.getAllSelectData(groupList, 1)

    /** Selects every loaded phone until [maxCount]. */
    fun setSelectAll() {
        groupList.all { setSelectAllByGroup(it) }
        selectedInsCount()
    }

    fun cancelSelectAll() {
        selectedIds.clear()
        selectedInsCount()
        notifyDataSetChanged()
    }

    /** Selects the proxy's loaded phones until [maxCount]; false when the limit stopped it. */
    fun setSelectAllByGroup(groupBean: ProxyIpBean) = instanceListMap[groupBean.proxyIpId].orEmpty().all { select(it) }

    fun selectedInsCount() = callback?.setSelectInsCount(selectedIds.size)

    /** Adds [ins] to the choice; false, with a tip, when the limit is reached. */
    private fun select(ins: InstanceBean): Boolean {
        if (ins.instanceId !in selectedIds && selectedIds.size >= maxCount) {
            ToastHelper.show(activity.getString(R.string.basic_select_at_most, maxCount))
            return false
        }
        selectedIds += ins.instanceId
        return true
    }

    private fun isGroupSelected(group: ProxyIpBean): Boolean {
        val list = instanceListMap[group.proxyIpId].orEmpty()
        return list.isNotEmpty() && list.all { it.instanceId in selectedIds }
    }

    override fun getGroupCount() = groupList.size

    override fun getChildrenCount(groupPosition: Int) = instanceListMap[groupList[groupPosition].proxyIpId]?.size ?: 0

    override fun getGroup(groupPosition: Int): Any = groupList[groupPosition]

    override fun getChild(groupPosition: Int, childPosition: Int): Any = instanceListMap[groupList[groupPosition].proxyIpId]!![childPosition]

    override fun getGroupId(groupPosition: Int) = groupList[groupPosition].proxyIpId

    override fun getChildId(groupPosition: Int, childPosition: Int) = (getChild(groupPosition, childPosition) as InstanceBean).instanceId

    override fun hasStableIds() = true

    override fun isChildSelectable(groupPosition: Int, childPosition: Int) = true

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
        val binding = convertView?.let { BasicItemGroupParentBinding.bind(it) }
            ?: BasicItemGroupParentBinding.inflate(activity.layoutInflater, parent, false)
        val group = groupList[groupPosition]
        binding.tvGroupName.text = "${group.proxyName.ifEmpty { "${group.host}:${group.port}" }} (${group.bindInstanceCount})"
        binding.ivArrow.rotation = if (isExpanded) 90f else 0f
        binding.cbGroup.isChecked = isGroupSelected(group)
        binding.cbGroup.setOnClickListener {
            val checked = binding.cbGroup.isChecked
            if (!checked) {
                instanceListMap[group.proxyIpId].orEmpty().forEach { selectedIds -= it.instanceId }
            } else {
                callback?.getInstanceListData(group, 1)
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
