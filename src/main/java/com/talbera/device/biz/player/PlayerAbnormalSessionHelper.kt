/*
 * Switches the play page into an abnormal-instance session for the given instance. It stops the
 * stream, makes that instance current, updates the connect-timing record, and shows the abnormal
 * panel in place of the video. It then clears any network tip, progress or loading state.
 */
package com.talbera.device.biz.player

import android.view.View
import com.talbera.basic.bean.InstanceBean
import com.talbera.basic.helper.LogWrite
import com.talbera.device.listener.PlayerPlayActivityHost
import com.talbera.libutil.commonutil.Clog

/**
 * 维护/下线等「异常实例会话」统一收口：停止拉流、同步 UI 与埋点上下文。
 *
 * @param logTag 日志后缀。
 */
object PlayerAbnormalSessionHelper {

    fun apply(
        host: PlayerPlayActivityHost,
        instance: InstanceBean,
        logTag: String = "",
    ) {
        // The stream is stopped before the current instance is replaced, so the UI steps below
        // apply to an instance that is no longer playing.
        host.stopPlay(false)
        host.currentInsBean = instance
        host.mConnectTimeBean?.instanceId = instance.instanceId
        host.mConnectTimeBean?.instanceName = instance.instanceName
        // startClickTime is reset to now, so any timing read from this record starts at this
        // switch.
        host.mConnectTimeBean?.startClickTime = System.currentTimeMillis()
        Clog.d("playerBug", "异常实例会话$logTag:${instance.instanceName}")
        LogWrite.i("clientPlayer", "abnormal session$logTag，InstanceName:" + instance.instanceName)
        val binding = host.viewBinding

        binding.tvInstanceName.text = instance.instanceName
        binding.playViewParent.visibility = View.VISIBLE
        // playView is made INVISIBLE rather than GONE, so it keeps its layout space inside the
        // visible parent while the preview image is removed.
        binding.playView.visibility = View.INVISIBLE
        binding.ivPreview.visibility = View.GONE
        host.playSDKManager.setPlayViewEnabled(false)
        host.abnormalUiController.showAbnormal(instance)
        host.sessionUi.setAbnormalSession(true)
        PlayerSessionUiHelper.hideNetworkTipLayout(host)
        host.closeProgress()
        host.endLoad()
    }
}
