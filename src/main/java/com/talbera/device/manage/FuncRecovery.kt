/*
 * Resets one filtered instance via FunctionHelper.resetInstance and skips instances that
 * PlayerHelper reports as abnormal. The block given to newInstance refreshes instances and shows
 * the initialization toast.
 */
package com.talbera.device.manage

import com.talbera.basic.bean.InstanceBean
import com.talbera.device.R
import com.talbera.device.helper.FunctionHelper
import com.talbera.device.helper.PlayerHelper
import com.talbera.device.listener.PadManageListener
import com.talbera.libutil.uiutil.widget.ToastHelper

class FuncRecovery(listener: PadManageListener) : BaseManageFunc(listener) {
    override fun handleInstance(instance: InstanceBean?) {
        val data = filterInstance(instance) ?: return
        // Abnormal instances return silently, with no toast and no refresh.
        if (PlayerHelper.isAbnormalInstance(data)) {
            return
        }
        FunctionHelper.newInstance {
            getListener().refreshInstances(true)
            // The toast text comes from getContext2 resources, so contextLazy must have resolved
            // while the fragment was attached.
            ToastHelper.show(getContext2().resources.getString(R.string.device_will_initialization_success))
        }.resetInstance(getContext2(), data.instanceId.toString())
    }
}
