package com.talbera.device.dialog

import android.os.Bundle
import android.view.View
import com.talbera.basic.bean.InstanceBean
import com.talbera.basic.helper.InsDataHelper
import com.talbera.bizlibrary.dialog.BaseDialog2
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.device.databinding.DeviceDialogDevManageBinding
import com.talbera.device.listener.PadManageListener

/**
 * The manage panel of one cloud phone, opened from its manage entry: which phone, and its time
 * left.
 */
class DevManageDialog(private val instance: InstanceBean) : BaseDialog2<DeviceDialogDevManageBinding>() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.tvInstanceName.text = InsDataHelper.getShortPadName(instance)
        binding.tvInstanceCode.text = instance.instanceCode
        binding.tvLeftTime.text = InsDataHelper.getInstanceLeftTimeStr(requireContext(), "", instance)
        binding.ivClose.setOnFilterFastClickListener { dismiss() }
    }

    companion object {
        fun create(instance: InstanceBean, listener: PadManageListener) = DevManageDialog(instance)
    }
}
