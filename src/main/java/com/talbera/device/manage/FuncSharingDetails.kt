/*
 * Opens sharing info for one filtered instance, with a mode number picked from its two share
 * flags.
 */
package com.talbera.device.manage

import com.talbera.basic.bean.InstanceBean
import com.talbera.basic.global.GlobalJumpUtil
import com.talbera.device.listener.PadManageListener

class FuncSharingDetails(listener: PadManageListener) : BaseManageFunc(listener) {
    override fun handleInstance(instance: InstanceBean?) {
        val data = filterInstance(instance) ?: return
        // Order matters: insShareCodeStatus == 1 wins and passes 3 even when insShareStatus is
        // also 1. Otherwise insShareStatus == 1 passes 1, and any other pair, such as 0 and 0,
        // passes 2.
        when {
            data.insShareCodeStatus == 1 -> {
                GlobalJumpUtil.launchSharingInfo(getContext2(), 3, data.instanceId)
            }

            data.insShareStatus == 1 -> {
                GlobalJumpUtil.launchSharingInfo(getContext2(), 1, data.instanceId)
            }

            else -> {
                GlobalJumpUtil.launchSharingInfo(getContext2(), 2, data.instanceId)
            }
        }
    }
}
