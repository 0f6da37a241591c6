package com.talbera.device.provider

import androidx.fragment.app.Fragment
import com.talbera.basic.serviceprovider.IDeviceFragmentService
import com.talbera.device.fragment.DeviceFragment

/**
 * The main screen's cloud phone tab (TheRouter IDeviceFragmentService).
 */
class DeviceFragmentServiceImpl : IDeviceFragmentService {
    override val deviceFragment: Fragment
        get() = DeviceFragment()
}
