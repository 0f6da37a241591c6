/*
 * Asks for a whole number of hours or days to share phones for, and shows how many phones and the
 * upper limit. The confirm listener is called only when the value passes both checks. It must be
 * set with setOnConfirmListener: without it a valid confirm does nothing. Confirm never dismisses
 * the dialog itself.
 */
package com.talbera.device.dialog

import android.os.Bundle
import android.view.View
import com.talbera.basic.DateUtil
import com.talbera.bizlibrary.dialog.BaseBottomDialog2
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.device.R
import com.talbera.device.databinding.DeviceDialogSharingAddTimeBinding
import com.talbera.libutil.uiutil.widget.ToastHelper

/**
 * Picks how long to share [count] cloud phones, in hours or days ("hour" / "day"): at least one
 * unit and at most [maxDurationMs].
 */
class SharingAddTimeDialog(private val maxDurationMs: Long, private val count: Int) : BaseBottomDialog2<DeviceDialogSharingAddTimeBinding>() {
    private var onConfirm: ((Int, String) -> Unit)? = null

    fun setOnConfirmListener(listener: (duration: Int, durationType: String) -> Unit) {
        onConfirm = listener
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.tvCount.text = getString(R.string.device_sharing_time_count, count)
        binding.tvMaxTime.text = getString(R.string.device_sharing_time_max, DateUtil.getIntervalTimes(requireContext(), maxDurationMs))
        binding.tvCancel.setOnFilterFastClickListener { dismiss() }
        binding.tvConfirm.setOnFilterFastClickListener {
            // Empty or non-numeric text becomes 0 and is refused as less than one unit.
            val duration = binding.etDuration.text.toString().toIntOrNull() ?: 0
            val day = binding.rbDay.isChecked
            when {
                duration < 1 -> ToastHelper.show(getString(R.string.device_sharing_time_enter))
                // Multiplied as Long, so 30 days gives 2,592,000,000 ms without overflowing Int.
                // The limit text already on screen is reused as the message.
                duration * (if (day) 86_400_000L else 3_600_000L) > maxDurationMs -> ToastHelper.show(binding.tvMaxTime.text.toString())
                else -> onConfirm?.invoke(duration, if (day) "day" else "hour")
            }
        }
    }
}
