/*
 * Renames one filtered instance. It first reports a click event, then asks FunctionHelper to
 * rename using the current tagName and the instance id as a string.
 */
package com.talbera.device.manage

import com.talbera.basic.bean.InstanceBean
import com.talbera.basic.helper.report.EventTrackingHelper
import com.talbera.device.helper.FunctionHelper
import com.talbera.device.listener.PadManageListener
import com.talbera.libutil.commonutil.Clog

class FuncModifyName(listener: PadManageListener) : BaseManageFunc(listener) {
    override fun handleInstance(instance: InstanceBean?) {
        val data = filterInstance(instance) ?: return
        EventTrackingHelper.reportInfo("padpage_renamebtn_click", null)
        Clog.d("padFunction", "FuncReboot openDialog")
        // The only follow-up here is refreshInstances(true), so no toast is shown after a rename.
        FunctionHelper.newInstance {
            getListener().refreshInstances(true)
        }.rename(getContext2(), data.tagName, data.instanceId.toString())
    }
}
