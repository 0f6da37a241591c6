package com.talbera.device.activity

import android.view.View
import com.talbera.basic.databinding.BasicActivityGroupInstanceBinding

/** Ticks or clears the unbind screen's select-all box: ticking loads and selects every proxy's phones. */
class SelectAllClickListener(private val binding: BasicActivityGroupInstanceBinding, private val activity: ProxyUnbindActivity) :
    View.OnClickListener {
    override fun onClick(v: View) {
        binding.cbAllSelect.isChecked = !binding.cbAllSelect.isChecked
        if (binding.cbAllSelect.isChecked) activity.proxyAdapter?.setSelectAllData() else activity.proxyAdapter?.cancelSelectAll()
    }
}
