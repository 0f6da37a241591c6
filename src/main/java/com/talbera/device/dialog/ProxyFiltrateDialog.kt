/*
 * Lets the user pick a proxy source, a days-left bound and regions, starting from the values
 * passed in. The choices come back as one Result through onConfirm. Two FilterOptionManager
 * instances hold one choice per row, keyed by option value, and every click stores the value
 * select returns. The bound arrives and leaves in milliseconds but is held in whole days while the
 * dialog is open.
 */
package com.talbera.device.dialog

import android.os.Bundle
import android.view.View
import com.talbera.basic.bean.ProxyRegionInfoBean
import com.talbera.basic.dialog.FilterOptionManager
import com.talbera.bizlibrary.dialog.BaseBottomDialog2
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.device.adapter.FiltrateRegionAdapter
import com.talbera.device.databinding.DeviceDialogProxyFiltrateBinding

/**
 * The proxy list's filter: source (1 subscribed, 2 the user's own), time left under 1, 3 or 7 days,
 * and regions. Reset clears all three and applies at once.
 */
class ProxyFiltrateDialog(
    private val regions: List<ProxyRegionInfoBean>,
    private var source: Int,
    private val leftTime: Long,
    private val regionName: String,
    private val onConfirm: (Result) -> Unit
) : BaseBottomDialog2<DeviceDialogProxyFiltrateBinding>() {

    /**
     * leftTimeLt is in milliseconds. Reset sends 0 for it and for source, and an empty regionName.
     */
    class Result(val source: Int, val leftTimeLt: Long, val regionName: String)

    private val sourceManager = FilterOptionManager()
    private val leftDaysManager = FilterOptionManager()
    /**
     * Integer division drops part days: 3.5 days in ms gives 3. A leftTime of 0 gives 0, which is
     * none of the keys 1, 3 or 7.
     */
    private var leftDays = (leftTime / DAY).toInt()
    private lateinit var adapter: FiltrateRegionAdapter

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        with(binding) {
            sourceManager.register(1, tvSourceSubscribe)
            sourceManager.register(2, tvSourceMine)
            leftDaysManager.register(1, tvLeft1)
            leftDaysManager.register(3, tvLeft3)
            leftDaysManager.register(7, tvLeft7)
            sourceManager.initSelection(source)
            leftDaysManager.initSelection(leftDays)
            // source is a var, so each tap replaces the value passed in and Confirm sends the last
            // one.
            tvSourceSubscribe.setOnFilterFastClickListener { source = sourceManager.select(1) }
            tvSourceMine.setOnFilterFastClickListener { source = sourceManager.select(2) }
            tvLeft1.setOnFilterFastClickListener { leftDays = leftDaysManager.select(1) }
            tvLeft3.setOnFilterFastClickListener { leftDays = leftDaysManager.select(3) }
            tvLeft7.setOnFilterFastClickListener { leftDays = leftDaysManager.select(7) }
            // toMutableList gives the adapter its own list, separate from the caller's regions.
            adapter = FiltrateRegionAdapter(regions.toMutableList(), regionName)
            rvRegion.adapter = adapter
            ivClose.setOnFilterFastClickListener { dismiss() }
            tvReset.setOnFilterFastClickListener {
                // Reset ignores what is selected on screen and applies at once.
                onConfirm(Result(0, 0, ""))
                dismiss()
            }
            tvConfirm.setOnFilterFastClickListener {
                // Days go back to ms: 3 days gives 3 × 86,400,000 = 259,200,000.
                onConfirm(Result(source, leftDays * DAY, adapter.getSelectedRegionsText()))
                dismiss()
            }
        }
    }

    companion object {
        /**
         * Milliseconds in one day.
         */
        private const val DAY = 86_400_000L

        fun create(regions: List<ProxyRegionInfoBean>, source: Int, leftTime: Long, regionName: String,
                   onConfirm: (Result) -> Unit) = ProxyFiltrateDialog(regions, source, leftTime, regionName, onConfirm)
    }
}
