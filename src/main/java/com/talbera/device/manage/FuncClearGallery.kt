/*
 * Clears the gallery of one filtered instance and skips instances that PlayerHelper marks
 * abnormal. The block given to FunctionHelper refreshes the instance list and shows a success
 * toast.
 */
package com.talbera.device.manage

import com.talbera.basic.bean.InstanceBean
import com.talbera.device.R
import com.talbera.device.helper.FunctionHelper
import com.talbera.device.helper.PlayerHelper
import com.talbera.device.listener.PadManageListener
import com.talbera.libutil.uiutil.widget.ToastHelper

class FuncClearGallery(listener: PadManageListener) : BaseManageFunc(listener) {
    override fun handleInstance(instance: InstanceBean?) {
        val data = filterInstance(instance) ?: return
        if (PlayerHelper.isAbnormalInstance(data)) {
            return
        }
        // The lambda passed to newInstance holds the follow-up work: a forced refresh of
        // instances, then the toast. The instance id goes to clearGallery as a string.
        FunctionHelper.newInstance {
            getListener().refreshInstances(true)
            ToastHelper.show(getContext2().resources.getString(R.string.device_operate_success))
        }.clearGallery(getContext2(), data.instanceId.toString())
    }
}
