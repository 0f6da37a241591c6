/*
 * Claims a free trial from its button: loading starts and DeviceModel.receiveTrial runs. The
 * trialData event then ends loading. On success it toasts and reloads the device list; otherwise
 * it toasts the returned message.
 */
package com.talbera.device.fragment

import androidx.lifecycle.ViewModelProvider
import com.talbera.bizlibrary.fragment.BaseViewBindingFragment
import com.talbera.bizlibrary.utils.EventObserver
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.device.R
import com.talbera.device.databinding.DeviceFragmentPadSingleTrialBinding
import com.talbera.device.viewmodel.DeviceModel
import com.talbera.device.viewmodel.DeviceViewModelFactory
import com.talbera.libutil.uiutil.widget.ToastHelper

/**
 * The large view's first page while the user may claim a free trial phone. A claimed phone joins
 * the list, which is loaded again.
 */
class PadSingleTrialFragment : BaseViewBindingFragment<DeviceFragmentPadSingleTrialBinding>() {
    /**
     * Read on every use. It throws if the parent is not a PadLargeFragment2 or its device fragment
     * is null.
     */
    private val deviceFragment get() = (parentFragment as PadLargeFragment2).deviceFragment!!
    private val deviceModel by lazy {
        // Scoped to the device fragment, so this page gets the same DeviceModel instance as any
        // other request on that fragment.
        ViewModelProvider(deviceFragment, DeviceViewModelFactory(deviceFragment)).get(DeviceModel::class.java)
    }

    override fun getViewBinding(): DeviceFragmentPadSingleTrialBinding = DeviceFragmentPadSingleTrialBinding.inflate(layoutInflater)

    override fun initView() {
        mBinding.tvReceive.setOnFilterFastClickListener {
            startLoad()
            deviceModel.receiveTrial()
        }
    }

    override fun initObserver() {
        deviceModel.trialData.observe(viewLifecycleOwner, EventObserver { (claimed, msg) ->
            endLoad()
            if (claimed) {
                ToastHelper.show(getString(R.string.device_trial_claimed))
                deviceFragment.refreshDeviceData(false, true)
            } else {
                ToastHelper.show(msg)
            }
        })
    }

    companion object {
        fun newInstance() = PadSingleTrialFragment()
    }
}
