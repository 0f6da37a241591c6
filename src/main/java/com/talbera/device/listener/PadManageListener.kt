package com.talbera.device.listener

import com.talbera.basic.global.GlobalData
import com.talbera.device.fragment.DeviceFragment

interface PadManageListener {

    val deviceFragment: DeviceFragment

    fun hasPads(): Boolean

    /**
     * filterGroupId defaults to GlobalData.filterGroupId as read at each call, not once.
     */
    fun getInstanceCount(isShowLoading: Boolean, filterGroupId: Long = GlobalData.filterGroupId)
}
