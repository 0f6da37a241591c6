/*
 * Reports a share or add-time batch. isAddTime picks the title, the summary counts successes as
 * total minus failures, and each failure is listed with its reason. Confirm closes the dialog and
 * then runs onDone.
 */
package com.talbera.device.dialog

import android.os.Bundle
import android.view.View
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.bizlibrary.adapter.BaseRvAdapter2
import com.talbera.bizlibrary.dialog.BaseDialog2
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.device.R
import com.talbera.device.adapter.InstanceFailItem
import com.talbera.device.bean.IFailReason
import com.talbera.device.databinding.DeviceDialogSharingResultBinding

/** How many of [total] phones were shared (or had time added) and why the others failed; [onDone] runs when closed. */
class SharingResultDialog(private val isAddTime: Boolean, private val total: Int, private val failList: List<IFailReason>,
                          private val onDone: () -> Unit) : BaseDialog2<DeviceDialogSharingResultBinding>() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.tvTitle.setText(if (isAddTime) R.string.device_add_sharing_result else R.string.device_sharing_result)
        // Total 5 with 2 failures shows 3 succeeded and 2 failed.
        binding.tvSummary.text = getString(R.string.device_sharing_result_count, total - failList.size, failList.size)
        binding.rvFailList.adapter = object : BaseRvAdapter2<IFailReason>(failList.toMutableList()) {
            override fun onCreateItem(viewType: Int): AdapterItem2<IFailReason> = InstanceFailItem()
        }
        binding.tvConfirm.setOnFilterFastClickListener {
            // Dismissed before onDone, so the callback runs once the dialog is already closing.
            dismiss()
            onDone()
        }
    }
}
