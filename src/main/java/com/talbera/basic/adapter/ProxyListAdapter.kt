package com.talbera.basic.adapter

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.talbera.basic.bean.InstanceBean
import com.talbera.basic.bean.ProxyIpBean
import com.talbera.basic.databinding.BasicItemGroupParentBinding

/**
 * Proxies, each opening on the cloud phones bound to it, to pick up to maxCount phones from. A
 * proxy's phones are loaded by the screen through [ProxyInsSelectCallback] (mode 1: select them all
 * once loaded) and handed back with [addInsByGroup].
 */
class ProxyListAdapter(maxCount: Int, activity: Activity) : InstanceChoiceAdapter<ProxyIpBean>(maxCount, activity, { it.proxyIpId }) {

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

    fun setGroupManageAdapterCallback(callback: ProxyInsSelectCallback) {
        this.callback = callback
    }

    override fun onSelectedCount(count: Int) {
        callback?.setSelectInsCount(count)
    }

    override fun onInstanceSwitch(ins: InstanceBean, checked: Boolean) {
        callback?.switchInstanceChange(ins, checked)
    }

    /** Loads every proxy's phones to select them all (mode 1). */
    fun setSelectAllData() = callback?.getAllSelectData(groupList, 1)

    /** Selects every loaded phone until maxCount. */
    fun setSelectAll() {
        groupList.all { setSelectAllByGroup(it) }
        selectedInsCount()
    }

    /** Selects the proxy's loaded phones until maxCount; false when the limit stopped it. */
    fun setSelectAllByGroup(groupBean: ProxyIpBean) = phonesOf(groupBean).all { select(it) }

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
                phonesOf(group).forEach { selectedIds -= it.instanceId }
            } else {
                callback?.getInstanceListData(group, 1)
            }
            callback?.switchGroupChange(group, checked)
            selectedInsCount()
            notifyDataSetChanged()
        }
        return binding.root
    }
}
