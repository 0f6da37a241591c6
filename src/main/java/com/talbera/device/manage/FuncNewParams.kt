/*
 * Opens the new-params screen for one filtered instance. The instance is handed over through
 * GlobalData.selectInstanceList as a deep-copied one-element list rather than as a launch
 * argument.
 */
package com.talbera.device.manage

import com.talbera.basic.bean.InstanceBean
import com.talbera.basic.global.GlobalData
import com.talbera.basic.global.GlobalJumpUtil
import com.talbera.basic.utils.DeepCopyUtils
import com.talbera.device.listener.PadManageListener

class FuncNewParams(listener: PadManageListener) : BaseManageFunc(listener) {
    override fun handleInstance(instance: InstanceBean?) {
        val data = filterInstance(instance) ?: return
        val nativeList = listOf(data)
        // Set before the launch so the global already holds this instance when the screen starts.
        GlobalData.selectInstanceList = DeepCopyUtils.deepCopyList(nativeList)
        GlobalJumpUtil.launchNewParams(getContext2())
    }
}
