/*
 * Decides whether the player may open and then launches it. checkEnterControl rejects devices
 * without an ARM ABI or without a network connection and shows a toast for each.
 * isAbnormalInstance rejects phones marked disabled, under maintenance or offline. enterPlayer
 * runs both checks, and only when they pass does it build the connection timing record, snapshot
 * the fragment's phone list into GlobalData for switching, and start the play activity.
 */
package com.talbera.device.helper

import android.os.Build
import com.talbera.basic.SingletonHolder
import com.talbera.basic.bean.ConnectTimeBean
import com.talbera.basic.bean.InstanceBean
import com.talbera.basic.global.GlobalData
import com.talbera.basic.global.GlobalJumpUtil
import com.talbera.basic.utils.DeepCopyUtils
import com.talbera.device.R
import com.talbera.device.fragment.DeviceFragment
import com.talbera.libutil.commonutil.AbstractNetworkHelper
import com.talbera.libutil.uiutil.widget.ToastHelper

/**
 * 播放器工具类
 */
object PlayerHelper {

    private fun isArmAbiSupported(): Boolean {
        // A null ABI list is treated as unsupported.
        val supportedAbis = Build.SUPPORTED_ABIS ?: return false
        for (abi in supportedAbis) {
            // Matching uses contains, so any ABI string holding "armeabi-v7a" or "arm64-v8a"
            // counts as ARM.
            if (abi.contains("armeabi-v7a") || abi.contains("arm64-v8a")) {
                return true
            }
        }
        return false
    }

    /**
     * 拦截进入串流逻辑, true 表达拦截操作
     */
    fun checkEnterControl(): Boolean {
        // The CPU check runs first, so on a non-ARM device without network only the CPU toast
        // appears.
        if (!isArmAbiSupported()) {
            ToastHelper.show(
                (SingletonHolder.APPLICATION.resources.getString(
                    R.string.device_cpu_model_prompt
                ))
            )
            return true
        }
        // Returning true here means the caller must stop; false means entry may go ahead.
        if (!AbstractNetworkHelper.isConnected(SingletonHolder.APPLICATION)) {
            ToastHelper.show(
                (SingletonHolder.APPLICATION.resources.getString(
                    com.talbera.bizlibrary.R.string.base_network_exception
                ))
            )
            return true
        }
        return false
    }

    /**
     * 是否是异常实例
     */
    fun isAbnormalInstance(insBean: InstanceBean): Boolean {
        //禁用状态 or 维护状态 or 离线状态
        return (1 == insBean.disableMark) or (1 == insBean.maintainMark) or (1 == insBean.offlineMark)
    }

    /**
     * Opens the player on a phone of the device tab's list, which it can switch through, unless
     * [checkEnterControl] stops it or the phone is abnormal.
     */
    fun enterPlayer(deviceFragment: DeviceFragment, insBean: InstanceBean, previewUrl: String) {
        // An abnormal phone is skipped without any toast, unlike the two control checks.
        if (checkEnterControl() || isAbnormalInstance(insBean)) return
        val connectTimeBean = ConnectTimeBean()
        connectTimeBean.instanceId = insBean.instanceId
        connectTimeBean.instanceName = insBean.instanceName
        // The click time is taken before the launch, so connection time can be measured from the
        // user's tap.
        connectTimeBean.startClickTime = System.currentTimeMillis()
        // A deep copy, so later changes to the fragment's list do not change the list the player
        // switches through.
        GlobalData.selectInstanceList = DeepCopyUtils.deepCopyList(deviceFragment.instanceList)
        GlobalJumpUtil.launchDevicePlayActivity(deviceFragment.requireActivity(), insBean, connectTimeBean, previewUrl,
            deviceFragment.buildPlayerSwitchContext())
    }


}
