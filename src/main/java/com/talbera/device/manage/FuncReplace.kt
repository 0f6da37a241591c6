/*
 * Starts the replacement screen for one filtered instance. It reports the click event, stores a
 * deep copy of the instance as a one-element list in GlobalData.selectInstanceList, then launches.
 */
package com.talbera.device.manage

import com.talbera.basic.bean.InstanceBean
import com.talbera.basic.global.GlobalData
import com.talbera.basic.global.GlobalJumpUtil
import com.talbera.basic.helper.report.EventTrackingHelper
import com.talbera.basic.utils.DeepCopyUtils
import com.talbera.device.listener.PadManageListener

class FuncReplace(listener: PadManageListener) : BaseManageFunc(listener) {
    override fun handleInstance(instance: InstanceBean?) {
        val data = filterInstance(instance) ?: return
        EventTrackingHelper.reportInfo("manage_panel_click_replace", null)
        val nativeList = listOf(data)
        // The assignment overwrites any earlier selection in the global, so only this instance is
        // held.
        GlobalData.selectInstanceList = DeepCopyUtils.deepCopyList(nativeList)
        GlobalJumpUtil.launchInsReplace(getContext2())
    }
}
