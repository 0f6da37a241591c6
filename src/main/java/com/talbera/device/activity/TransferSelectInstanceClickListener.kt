package com.talbera.device.activity

import android.view.View
import com.talbera.device.databinding.DeviceTransferActivityBinding

/** Shows or hides the list of phones to transfer. */
class TransferSelectInstanceClickListener(private val binding: DeviceTransferActivityBinding) : View.OnClickListener {
    override fun onClick(v: View) {
        binding.rvInstanceList.visibility = if (binding.rvInstanceList.visibility == View.VISIBLE) View.GONE else View.VISIBLE
    }
}
