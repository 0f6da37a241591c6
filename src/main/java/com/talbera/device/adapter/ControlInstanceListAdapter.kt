/*
 * Shows groups of instances as an expandable picker list and lets the user switch to another
 * instance. Groups come in through the constructor, while each group's instances arrive later
 * through setGroupInstances and are kept in a map keyed by group id, so a group counts zero
 * children until its list is set. Child views record their group and child positions at bind time.
 * A tap reads those positions back, looks the instance up in the same map, makes it current, hands
 * it to the caller and closes the picker shortly after. The current instance decides the highlight
 * in every child bind.
 */
package com.talbera.device.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.talbera.basic.R
import com.talbera.basic.bean.GroupBean
import com.talbera.basic.bean.InstanceBean
import com.talbera.basic.helper.report.EventTrackingHelper
import com.talbera.bizlibrary.adapter.BaseExpandableAdapter
import com.talbera.device.databinding.DeviceItemSelectGroupParentBinding
import com.talbera.device.databinding.DeviceItemSelectGroupSubBinding
import com.google.gson.JsonObject

/**
 * selectInstanceCallBack receives the tapped instance together with the whole list of its group,
 * and onDismiss runs 100 ms after a selection.
 */
class ControlInstanceListAdapter(
    context: Context,
    groupList: List<GroupBean>,
    currentInstanceBean: InstanceBean,
    private val selectInstanceCallBack: (InstanceBean, List<InstanceBean>) -> Unit,
    private val onDismiss: () -> Unit,
) : BaseExpandableAdapter<GroupBean, InstanceBean>(context, groupList.toMutableList(), LinkedHashMap()) {

    /**
     * Matched by instanceId only, so a different object with the same id still shows as selected.
     */
    private var currentInstance: InstanceBean = currentInstanceBean

    private val instancesByGroup = mutableMapOf<Long, List<InstanceBean>>()

    fun setGroupInstances(instances: List<InstanceBean>, groupId: Long) {
        // toList stores a copy, so later changes to the caller's list do not reach the adapter; a
        // second call with the same groupId replaces the earlier list.
        instancesByGroup[groupId] = instances.toList()
    }

    override fun getChildLayoutRes(): Int {
        return com.talbera.device.R.layout.device_item_select_group_sub
    }

    override fun getGroupLayoutRes(): Int {
        return com.talbera.device.R.layout.device_item_select_group_parent
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupList[groupPosition].groupId
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        val groupId = groupList[groupPosition].groupId
        // A group whose instances were never set reports 0 children instead of failing.
        return instancesByGroup[groupId]?.size ?: 0
    }

    override fun getChild(groupPosition: Int, childPosition: Int): InstanceBean {
        val groupId = groupList[groupPosition].groupId
        // Throws only when the group has no list at all; an index past the end of an existing list
        // fails inside get.
        return instancesByGroup[groupId]?.get(childPosition) ?: throw IndexOutOfBoundsException()
    }

    override fun createGroupBinding(inflater: LayoutInflater, parent: ViewGroup): Any {
        return DeviceItemSelectGroupParentBinding.inflate(inflater, parent, false)
    }

    override fun createChildBinding(inflater: LayoutInflater, parent: ViewGroup): Any {
        return DeviceItemSelectGroupSubBinding.inflate(inflater, parent, false)
    }

    override fun createGroupViewHolder(binding: Any): Any {
        val parentBinding = binding as DeviceItemSelectGroupParentBinding
        return GroupViewHolder(parentBinding)
    }

    override fun createChildViewHolder(binding: Any): Any {
        val subBinding = binding as DeviceItemSelectGroupSubBinding
        val viewHolder = ChildViewHolder(subBinding)
        // Attached once per created holder, so the positions are read from the holder at tap time
        // and are not captured here.
        subBinding.root.setOnClickListener {
            onChildClick(this, viewHolder, it)
        }
        return viewHolder
    }

    override fun bindGroupView(holder: Any, group: GroupBean, isExpanded: Boolean) {
        val groupHolder = holder as GroupViewHolder
        // The count comes from the bean's instanceCount, not from the list given to
        // setGroupInstances; a group with instanceCount 3 shows its name followed by (3).
        groupHolder.nameView.text = "${group.groupName}(${group.instanceCount})"
        groupHolder.layout.isSelected = isExpanded
        groupHolder.arrowView.setImageResource(
            if (isExpanded) com.talbera.bizlibrary.R.drawable.base_ic_arrow_up
            else com.talbera.bizlibrary.R.drawable.base_ic_arrow_down
        )
    }

    override fun bindChildView(
        holder: Any,
        groupPosition: Int,
        childPosition: Int,
        child: InstanceBean,
        isLastChild: Boolean,
    ) {
        val childHolder = holder as ChildViewHolder
        // Holders are reused for other rows, so the positions must be refreshed on every bind;
        // handleChildSelection depends on them.
        childHolder.setPosition(groupPosition, childPosition)
        childHolder.nameView.text = child.instanceName
        // Status 1 and status 2 each show their own sharing icon, and any other value hides it so
        // a reused view does not keep the icon from an earlier row.
        when (child.insShareStatus) {
            1 -> {
                childHolder.authStateView.setImageResource(R.mipmap.basic_ic_sharing)
                childHolder.authStateView.visibility = View.VISIBLE
            }
            2 -> {
                childHolder.authStateView.setImageResource(R.mipmap.basic_ic_sharing_be)
                childHolder.authStateView.visibility = View.VISIBLE
            }
            else -> {
                childHolder.authStateView.visibility = View.GONE
            }
        }
        updateSelectionState(childHolder, child)
    }

    override fun getRootViewFromBinding(binding: Any): View {
        return when (binding) {
            is DeviceItemSelectGroupParentBinding -> binding.root
            is DeviceItemSelectGroupSubBinding -> binding.root
            else -> throw IllegalArgumentException("Unknown binding type")
        }
    }

    private fun onChildClick(
        adapter: ControlInstanceListAdapter,
        holder: ChildViewHolder,
        view: View,
    ) {
        adapter.handleChildSelection(view, holder)
    }

    private fun handleChildSelection(view: View, holder: ChildViewHolder) {
        val groupPosition = holder.getGroupPosition()
        val childPosition = holder.getChildPosition()
        val groupId = groupList[groupPosition].groupId
        // If the group's list is missing, the tap is ignored, with no event and no callback.
        val instances = instancesByGroup[groupId] ?: return
        val selectedInstance = instances[childPosition]
        val jsonObject = JsonObject()
        jsonObject.addProperty("from", "play_list")
        EventTrackingHelper.reportInfo("home_click_play", jsonObject)
        
        currentInstance = selectedInstance
        selectInstanceCallBack.invoke(selectedInstance, instances)
        // Redraws every row, so the old highlight is cleared and the new one is drawn from
        // currentInstance.
        notifyDataSetChanged()
        
        val dismiss = onDismiss
        // The dismiss is posted 100 ms later on the tapped view instead of running at once.
        view.postDelayed({ dismiss.invoke() }, 100)
    }

    /**
     * Both branches set the background and the text color, so a recycled view never keeps the look
     * of the other state.
     */
    private fun updateSelectionState(holder: ChildViewHolder, instance: InstanceBean) {
        val isSelected = instance.instanceId == currentInstance.instanceId
        val nameView = holder.nameView
        
        if (isSelected) {
            nameView.setBackgroundResource(R.drawable.basic_side_theme_translucent_4)
            nameView.setTextColor(nameView.context.resources.getColor(R.color.basic_color_4DBB50))
        } else {
            nameView.background = null
            nameView.setTextColor(nameView.context.resources.getColor(com.talbera.bizlibrary.R.color.base_white))
        }
    }

    private class ChildViewHolder(binding: DeviceItemSelectGroupSubBinding) {
        val nameView: TextView = binding.instanceName
        val authStateView: AppCompatImageView = binding.ivAuthState
        /**
         * Both stay -1 until bindChildView calls setPosition.
         */
        private var groupPosition: Int = -1
        private var childPosition: Int = -1

        fun setPosition(groupPos: Int, childPos: Int) {
            this.groupPosition = groupPos
            this.childPosition = childPos
        }

        fun getGroupPosition(): Int = groupPosition
        fun getChildPosition(): Int = childPosition
    }

    private class GroupViewHolder(binding: DeviceItemSelectGroupParentBinding) {
        val layout: RelativeLayout = binding.rlGroup
        val nameView: TextView = binding.groupName
        val arrowView: ImageView = binding.groupArrow
    }
}
