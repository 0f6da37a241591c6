/*
 * Backs an expandable list in which each group of type G opens on the phones stored for it under
 * key(group), with one set of chosen phone ids shared by all groups. Subclasses draw the group
 * rows and pass onSelectedCount and onInstanceSwitch on to their screens. The screen calls
 * updateGroupList first, then addInsByGroup as phones arrive, then redraws. Each change to the
 * choice goes through select or a removal from selectedIds, followed by selectedInsCount and
 * notifyDataSetChanged.
 */
package com.talbera.basic.adapter

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import com.talbera.basic.R
import com.talbera.basic.bean.InstanceBean
import com.talbera.basic.databinding.BasicItemGroupChildBinding
import com.talbera.libutil.uiutil.widget.ToastHelper

/**
 * Groups of cloud phones (each known by [key]), opening on the phones the screen has loaded for
 * them ([addInsByGroup]), to pick up to [maxCount] phones from, or one when [single].
 */
abstract class InstanceChoiceAdapter<G>(private val maxCount: Int, protected val activity: Activity, private val key: (G) -> Long) :
    BaseExpandableListAdapter() {
    protected val groupList = mutableListOf<G>()
    /**
     * Holds the very list object passed in, keyed by the group's key; a group with no entry shows
     * no children.
     */
    val instanceListMap = mutableMapOf<Long, MutableList<InstanceBean>>()
    /**
     * Ids from all groups in one set, so a phone listed under two groups counts once; insertion
     * order is kept.
     */
    protected val selectedIds = linkedSetOf<Long>()
    protected open val single = false

    /** The chosen phones, group by group. */
    val selectedInsList: MutableList<InstanceBean>
        get() = groupList.flatMap { phonesOf(it) }.filter { it.instanceId in selectedIds }.distinctBy { it.instanceId }.toMutableList()

    protected abstract fun onSelectedCount(count: Int)

    protected abstract fun onInstanceSwitch(ins: InstanceBean, checked: Boolean)

    fun updateGroupList(list: List<G>) {
        // Loaded phones and the choice are kept, so a group that comes back with the same key
        // keeps its phones and ticks.
        groupList.clear()
        groupList.addAll(list)
        notifyDataSetChanged()
    }

    fun addInsByGroup(list: MutableList<InstanceBean>, groupKey: Long) {
        // Replaces any earlier list for the key and does not redraw; the caller refreshes the
        // view.
        instanceListMap[groupKey] = list
    }

    fun cancelSelectAll() {
        selectedIds.clear()
        selectedInsCount()
        notifyDataSetChanged()
    }

    fun selectedInsCount() = onSelectedCount(selectedIds.size)

    protected fun phonesOf(group: G): List<InstanceBean> = instanceListMap[key(group)].orEmpty()

    /** Adds [ins] to the choice; false, with a tip, when the limit is reached. */
    protected fun select(ins: InstanceBean): Boolean {
        if (single) selectedIds.clear()
        // A phone already chosen passes without growing the set: with maxCount 3 and {1,2,3},
        // selecting 2 returns true and selecting 4 returns false. In single mode the set was just
        // emptied, so the check passes whenever maxCount is at least 1.
        if (ins.instanceId !in selectedIds && selectedIds.size >= maxCount) {
            ToastHelper.show(activity.getString(R.string.basic_select_at_most, maxCount))
            return false
        }
        selectedIds += ins.instanceId
        return true
    }

    /**
     * A group whose phones are not loaded yet counts as not selected.
     */
    protected fun isGroupSelected(group: G) = phonesOf(group).let { list -> list.isNotEmpty() && list.all { it.instanceId in selectedIds } }

    override fun getGroupCount() = groupList.size

    override fun getChildrenCount(groupPosition: Int) = phonesOf(groupList[groupPosition]).size

    override fun getGroup(groupPosition: Int): Any = groupList[groupPosition] as Any

    override fun getChild(groupPosition: Int, childPosition: Int): Any = phonesOf(groupList[groupPosition])[childPosition]

    override fun getGroupId(groupPosition: Int) = key(groupList[groupPosition])

    override fun getChildId(groupPosition: Int, childPosition: Int) = (getChild(groupPosition, childPosition) as InstanceBean).instanceId

    override fun hasStableIds() = true

    override fun isChildSelectable(groupPosition: Int, childPosition: Int) = true

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
        val binding = convertView?.let { BasicItemGroupChildBinding.bind(it) }
            ?: BasicItemGroupChildBinding.inflate(activity.layoutInflater, parent, false)
        val ins = getChild(groupPosition, childPosition) as InstanceBean
        binding.tvInstanceName.text = ins.instanceName
        binding.cbInstance.isChecked = ins.instanceId in selectedIds
        binding.root.setOnClickListener {
            val checked = ins.instanceId !in selectedIds
            // When select refuses, the listener returns before anything is reported or redrawn.
            if (checked) { if (!select(ins)) return@setOnClickListener } else selectedIds -= ins.instanceId
            onInstanceSwitch(ins, checked)
            selectedInsCount()
            notifyDataSetChanged()
        }
        return binding.root
    }
}
