/*
 * Coordinates the player screen's session across instance switches, restoration and abnormal
 * instances, and keeps a stored snapshot of that session up to date. Activity-level work such as
 * stopping play, hiding video views or applying device settings goes through Bridge, layout and
 * config go through the chrome controller, and switch-button and prefetch work goes to the
 * switcher, which is fetched again on each call. Most paths that change state end in saveSession,
 * which writes a snapshot built from the host only when a current instance exists.
 * restoreSavedSession reads that snapshot back and hands it to the bridge to apply.
 */
package com.talbera.device.biz.player

import android.os.Bundle
import com.talbera.basic.bean.InstanceBean
import com.talbera.basic.global.GlobalData
import com.talbera.basic.utils.DeepCopyUtils
import com.talbera.device.helper.PlayerHelper
import com.talbera.device.listener.PlayerPlayActivityHost
import com.talbera.device.viewmodel.PlayerManagerViewModel

internal class PlayerSessionCoordinator(
    private val host: PlayerPlayActivityHost,
    private val viewModel: PlayerManagerViewModel,
    private val chrome: PlayerChromeController,
    private val instanceSwitcherProvider: () -> PlayerInstanceSwitcher,
    private val bridge: Bridge
) {

    interface Bridge {
        fun hideNetworkTip()
        fun stopPlay(onDestroy: Boolean)
        fun checkNetworkTip()
        fun restartSession()
        fun hideVideoViews()
        fun applyDeviceSettings(skipHideAbnormal: Boolean)
        fun restoreSnapshot(snapshot: PlayerSessionSnapshot): Boolean
        fun restoreFromBundle(savedInstanceState: Bundle?)
    }

    /**
     * A session counts as abnormal when the UI already flags it or the current instance is judged
     * abnormal by PlayerHelper.
     */
    fun restoreSession(restored: Boolean) {
        val shouldRestoreAbnormal = host.sessionUi.isAbnormalSession() ||
                host.currentInsBean?.let { PlayerHelper.isAbnormalInstance(it) } == true
        // The normal path returns without saving, so the stored snapshot keeps its previous
        // content; a restored session is restarted, while a fresh one only has its network tip
        // checked.
        if (!shouldRestoreAbnormal) {
            bridge.applyDeviceSettings(false)
            if (restored) {
                bridge.restartSession()
            } else {
                bridge.checkNetworkTip()
            }
            return
        }

        // The flag is set before video views are hidden and settings are applied, and true tells
        // applyDeviceSettings to skip hiding the abnormal layout.
        host.sessionUi.setAbnormalSession(true)
        bridge.hideVideoViews()
        bridge.applyDeviceSettings(true)
        host.currentInsBean?.let {
            PlayerAbnormalSessionHelper.apply(
                host,
                it,
                " restore"
            )
        }
        chrome.refreshChrome(restored)
        saveSession()
    }

    fun createSnapshot(): PlayerSessionSnapshot? {
        // With no current instance nothing is built, which also makes saveSession a no-op.
        val currentInstance = host.currentInsBean ?: return null
        return PlayerSessionSnapshot(
            instanceList = DeepCopyUtils.deepCopyList(host.instanceBeanList),
            switchContext = viewModel.getPlayerSwitchContextSnapshot(),
            currentInstance = currentInstance,
            connectTimeBean = host.mConnectTimeBean,
            previewUrl = host.previewUrl,
            isAbnormalSession = host.sessionUi.isAbnormalSession() || PlayerHelper.isAbnormalInstance(
                currentInstance
            ) || host.abnormalUiController.isAbnormalLayoutShowing(),
            wasConnected = host.playSDKManager.playState == 1,
            isShowModel = host.isShowModel,
            isShowNavigationToolbar = host.isShowNavigationToolbar,
            savedAt = System.currentTimeMillis()
        )
    }

    fun clearSession() {
        PlayerSessionStore.clear(host.asFragmentActivity())
    }

    fun switchInstance(instance: InstanceBean, directionLog: String) {
        // The abnormal state is applied before the instance config and layout are reloaded, and
        // the switcher is refreshed last so its buttons and prefetch see the new current instance.
        PlayerAbnormalSessionHelper.apply(host, instance, " switch:$directionLog")
        chrome.loadCurrentInstanceConfig()
        chrome.runLayout()
        instanceSwitcherProvider().refreshSwitchButtons()
        instanceSwitcherProvider().prefetchAroundCurrent()
        saveSession()
    }

    fun connectGuard(instance: InstanceBean) {
        host.sessionUi.setAbnormalSession(true)
        bridge.hideVideoViews()
        PlayerAbnormalSessionHelper.apply(host, instance, " connect-guard")
        chrome.refreshChrome(false)
        instanceSwitcherProvider().refreshSwitchButtons()
        instanceSwitcherProvider().prefetchAroundCurrent()
        saveSession()
    }

    fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        bridge.restoreFromBundle(savedInstanceState)
        // The global selection is copied and then cleared, so it is taken over only once.
        host.instanceBeanList = DeepCopyUtils.deepCopyList(GlobalData.selectInstanceList)
        GlobalData.selectInstanceList.clear()
        saveSession()
    }

    fun isAbnormalInstance(instance: InstanceBean?): Boolean {
        return instance?.let { PlayerHelper.isAbnormalInstance(it) } == true
    }

    fun saveSession() {
        val snapshot = createSnapshot() ?: return
        PlayerSessionStore.save(host.asFragmentActivity(), snapshot)
    }

    fun prepareInstance(instance: InstanceBean) {
        host.sessionUi.setAbnormalSession(false)
        // Play stops without finishing the host, before the new instance becomes current and its
        // config is loaded.
        bridge.stopPlay(false)
        bridge.hideNetworkTip()
        host.currentInsBean = instance
        host.mConnectTimeBean?.apply {
            instanceId = instance.instanceId
            instanceName = instance.instanceName
            // The click time restarts for each instance, so connection timing is measured from
            // this preparation.
            startClickTime = System.currentTimeMillis()
        }
        chrome.loadInstanceConfig(instance.instanceId)
        chrome.runLayout()
    }

    fun restoreSavedSession(): Boolean {
        // True only when a stored snapshot exists and the bridge accepts and applies it.
        val snapshot = PlayerSessionStore.load(host.asFragmentActivity()) ?: return false
        if (!bridge.restoreSnapshot(snapshot)) {
            return false
        }
        return true
    }

}
