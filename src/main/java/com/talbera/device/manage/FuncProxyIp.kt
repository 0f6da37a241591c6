/*
 * Routes one filtered instance to a proxy screen, keyed by instanceId: a non-zero proxyIpId opens
 * details, zero opens binding.
 */
package com.talbera.device.manage

import com.talbera.basic.bean.InstanceBean
import com.talbera.basic.global.GlobalJumpUtil
import com.talbera.device.listener.PadManageListener

class FuncProxyIp(listener: PadManageListener) : BaseManageFunc(listener) {
    override fun handleInstance(instance: InstanceBean?) {
        val data = filterInstance(instance) ?: return
        if (data.proxyIpId != 0L) {
            // 有绑定ip
            GlobalJumpUtil.launchProxyDetails(getContext2(), data.instanceId)
        } else {
            // A proxyIpId of 0L counts as no bound proxy, so 0 lands here while 42 goes to
            // details.
            GlobalJumpUtil.launchProxyBind(getContext2(), data.instanceId)
        }
    }
}
