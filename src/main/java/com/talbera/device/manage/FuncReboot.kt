/*
 * Reboots one filtered instance through FunctionHelper, passing the instance id as a string. The
 * block given to newInstance forces an instance refresh and shows the will-reboot toast. Unlike
 * the gallery and recovery actions, no abnormal-instance check is made.
 */
package com.talbera.device.manage

import com.talbera.basic.bean.InstanceBean
import com.talbera.device.R
import com.talbera.device.helper.FunctionHelper
import com.talbera.device.listener.PadManageListener
import com.talbera.libutil.uiutil.widget.ToastHelper

class FuncReboot(listener: PadManageListener) : BaseManageFunc(listener) {
    override fun handleInstance(instance: InstanceBean?) {
        val data = filterInstance(instance) ?: return
        FunctionHelper.newInstance {
            getListener().refreshInstances(true)
            ToastHelper.show(getContext2().resources.getString(R.string.device_will_reboot_success))
        }.rebootInstance(getContext2(), data.instanceId.toString())
    }
}
