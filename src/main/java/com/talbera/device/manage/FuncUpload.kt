/*
 * Opens the upload screen for one filtered instance that is not abnormal. It reports the click
 * event, marks the instance selected, and stores a deep copy as the one-element
 * GlobalData.selectInstanceList.
 */
package com.talbera.device.manage

import com.talbera.basic.bean.InstanceBean
import com.talbera.basic.global.GlobalData
import com.talbera.basic.global.GlobalJumpUtil
import com.talbera.basic.helper.report.EventTrackingHelper
import com.talbera.basic.utils.DeepCopyUtils
import com.talbera.device.helper.PlayerHelper
import com.talbera.device.listener.PadManageListener

class FuncUpload(listener: PadManageListener) : BaseManageFunc(listener) {
    override fun handleInstance(instance: InstanceBean?) {
        val data = filterInstance(instance) ?: return
        if (PlayerHelper.isAbnormalInstance(data)) {
            return
        }
        EventTrackingHelper.reportInfo("padpage_uploadbtn_click", null)
        // Set before copying, so the stored copy carries select = true. This also changes the
        // caller's bean, because filterInstance returns the same object.
        data.select = true
        GlobalData.selectInstanceList = DeepCopyUtils.deepCopyList(listOf(data))
        GlobalJumpUtil.launchUpload(getContext2())
    }
}
