/*
 * Refreshes the play page's display mode and navigation toolbar. It reads per-user, per-instance
 * flags from MMKV into the host, then hands the layout callback to floatingHud.runAfterInit
 * instead of calling it directly. runLayout is the one path that calls the callback at once.
 */
package com.talbera.device.biz.player

import com.talbera.device.listener.PlayerSessionHost
import com.talbera.libutil.commonutil.Clog
import com.talbera.libutil.commonutil.MMKVUtil

/**
 * 播放页外层控件（显示模式、导航栏）的刷新控制；布局在悬浮窗 [PlayerFloatingHudController] 就绪后执行。
 *
 * @param applyLayout 执行布局刷新的回调。
 */
class PlayerChromeController(
    private val host: PlayerSessionHost,
    private val floatingHud: PlayerFloatingHudController,
    private val applyLayout: () -> Unit,
    private val logTag: String
) {

    /**
     * @param preferCurrentUiFlags true：仅刷新 UI 展示位，内存中已是有效开关，不从 MMKV 读回；
     * false：先按当前实例从 MMKV 加载并写入 [host]，再布局
     */
    fun refreshChrome(preferCurrentUiFlags: Boolean) {
        // With false, the flags are reloaded from MMKV before layout; with true, the flags already
        // in host are laid out unchanged.
        if (!preferCurrentUiFlags) {
            loadCurrentInstanceConfig()
        }
        floatingHud.runAfterInit {
            applyLayout.invoke()
        }
    }

    /**
     * Behaves like refreshChrome(false), apart from the debug logging of the instance id and the
     * freshly loaded flags.
     */
    fun updateUIState() {
        loadCurrentInstanceConfig()
        val insId = host.currentInsBean?.instanceId
        val isShowModel = host.isShowModel
        Clog.d("hoverBtn", "updateUIState $insId isShowModel：$isShowModel")
        Clog.d(
            "playerInitView",
            "updateUIState isShowNavigationToolbar MMKVUtil.decodeBoolean:${host.isShowNavigationToolbar}"
        )

        floatingHud.runAfterInit {
            Clog.d("player","初始完悬浮窗后就初始化显示模式及控制bar")
            this@PlayerChromeController.applyLayout.invoke()
        }
    }

    /**
     * Calls the layout callback immediately, without reloading the flags or going through
     * floatingHud.
     */
    fun runLayout() {
        applyLayout.invoke()
    }

    fun loadInstanceConfig(instanceId: Long) {
        // userId falls back to 0 when none is stored, so the flags are then read under user 0.
        val userId = MMKVUtil.decodeLong("userId", 0L)

        // Each key joins a prefix, userId and instanceId with no separator; for example, userId 12
        // and instanceId 345 give player_show_mode_instance_config12345. When no value is stored,
        // display mode defaults to false and the toolbar to true.
        host.isShowModel =
            MMKVUtil.decodeBoolean(
                "player_show_mode_instance_config" + userId + instanceId,
                false
            )
        host.isShowNavigationToolbar =
            MMKVUtil.decodeBoolean(
                "player_navigation_toolbar_instance_config" + userId + instanceId,
                true
            )
    }

    fun loadCurrentInstanceConfig() {
        // With no current instance, instanceId 0 is used for the key.
        loadInstanceConfig(host.currentInsBean?.instanceId ?: 0L)
    }


}
