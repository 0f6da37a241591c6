package com.talbera.device.listener

import com.talbera.basic.global.GlobalData
import com.talbera.device.fragment.DeviceFragment

interface PadManageListener {

    fun getDeviceFragment(): DeviceFragment

    fun hasPads(): Boolean

    /**
     * groupId defaults to GlobalData.filterGroupId as read at each call, not once.
     */
    fun refreshInstances(isShowAnim: Boolean, groupId: Long = GlobalData.filterGroupId)
}
