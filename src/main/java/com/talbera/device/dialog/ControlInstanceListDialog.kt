/*
 * Shows groups in an expandable list and reports the groupId of each expanded group through
 * selectGroupCallBack. Instances for a group reach the adapter later through updateGroupInstances,
 * which replaces that group's data and redraws the list. Picking an instance forwards it and its
 * list through selectInstanceCallBack, and the adapter's last lambda dismisses the dialog. Tapping
 * parentLayout also dismisses it.
 */
package com.talbera.device.dialog

import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import com.talbera.basic.bean.GroupBean
import com.talbera.basic.bean.InstanceBean
import com.talbera.bizlibrary.dialog.BaseDialog2
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.device.adapter.ControlInstanceListAdapter
import com.talbera.device.databinding.DeviceControlInstanceListDialogBinding

class ControlInstanceListDialog(
    private val groupList: List<GroupBean>,
    private val currentInstanceBean: InstanceBean,
    private val selectGroupCallBack: (groupId: Long) -> Unit,
    private val selectInstanceCallBack: (instanceBean: InstanceBean, instanceList: List<InstanceBean>) -> Unit
) : BaseDialog2<DeviceControlInstanceListDialogBinding>() {

    /**
     * Assigned only when context is non-null in onViewCreated, so updateGroupInstances must not be
     * called before that.
     */
    private lateinit var controlInstanceListAdapter: ControlInstanceListAdapter
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        context?.let {
            controlInstanceListAdapter =
                ControlInstanceListAdapter(it, groupList, currentInstanceBean, { instanceBean, instanceList ->
                    selectInstanceCallBack.invoke(instanceBean, instanceList)
                }) {
                    dismiss()
                }
        }

        binding.expandableListView.apply {
            setAdapter(controlInstanceListAdapter)
            setGroupIndicator(null)
            setOnGroupExpandListener {
                // Maps the expanded group position to its GroupBean through the adapter.
                val groupBean = controlInstanceListAdapter.getGroup(it) as GroupBean
                selectGroupCallBack.invoke(groupBean.groupId)
            }
        }

        binding.parentLayout.setOnFilterFastClickListener {
            dismiss()
        }
    }

    fun updateGroupInstances(padBeans: List<InstanceBean>, groupId: Long) {
        controlInstanceListAdapter.setGroupInstances(padBeans, groupId)
        // The whole list is redrawn after one group's instances are replaced.
        controlInstanceListAdapter.notifyDataSetChanged()
    }

    override fun onStart() {
        super.onStart()
        dialog?.run {
            // Touches outside do not cancel; the width is set to 90% of the screen and the height
            // wraps the content.
            setCanceledOnTouchOutside(false)

            // 设置宽度为屏幕的90%，高度为AUTO
            val displayMetrics = resources.displayMetrics
            val width = (displayMetrics.widthPixels * 0.9).toInt()
            val height = ViewGroup.LayoutParams.WRAP_CONTENT
            window?.setLayout(width, height)
        }
    }
}
