/*
 * Supplies the player side menu with its five clarity levels and four function tiles, and runs the
 * host action for a tapped tile. The sound tile is the only one with state here. voiceEnabled
 * starts true, and each tap stores the new setting before flipping the flag and passing it to
 * host.audioQuiet.
 */
package com.talbera.device.biz.player

import com.talbera.device.R
import com.talbera.device.bean.ControlMenuFunctionBean
import com.talbera.device.bean.SideMenuType
import com.talbera.device.global.PlayerVideoQualityOptions
import com.talbera.device.helper.FunctionHelper
import com.talbera.device.listener.PlayerPlayActivityHost
import com.talbera.libutil.commonutil.MMKVUtil

/** The player menu's clarity levels and function tiles, and what each tile does. */
class PlayerSideMenuManager(private val host: PlayerPlayActivityHost) {
    /**
     * Changed only through setVoiceEnabled. It starts true, whatever setting is stored, until a
     * caller sets it.
     */
    private var voiceEnabled = true

    fun setVoiceEnabled(enabled: Boolean) {
        voiceEnabled = enabled
        host.audioQuiet(enabled)
    }

    fun rebootDevice() {
        // Without a current phone the reboot is skipped. Otherwise FunctionHelper still asks the
        // user to confirm, and its done callback here does nothing.
        val instanceId = host.currentInsBean?.instanceId ?: return
        FunctionHelper.newInstance {}.rebootInstance(host.asFragmentActivity(), "$instanceId")
    }

    /**
     * The levels are listed in the order auto, high, general, fast, fastest.
     */
    fun clarityLevels() = with(PlayerVideoQualityOptions) { listOf(getAuto(), getHigh(), getGeneral(), getFast(), getFastest()) }

    fun menuFunctions(): List<ControlMenuFunctionBean> {
        val activity = host.asFragmentActivity()
        return listOf(
            ControlMenuFunctionBean(activity.getString(R.string.device_float_window), R.drawable.device_icon_float_window, SideMenuType.HOVER_WINDOW),
            ControlMenuFunctionBean(activity.getString(R.string.device_clipboard), R.drawable.device_icon_clipboard, SideMenuType.SHEARING),
            ControlMenuFunctionBean(activity.getString(R.string.device_shake), R.drawable.device_icon_shake, SideMenuType.SHAKE),
            ControlMenuFunctionBean(activity.getString(R.string.device_voice), R.drawable.device_icon_voices, SideMenuType.VOICES)
        )
    }

    fun handleMenuFunction(type: SideMenuType) {
        when (type) {
            SideMenuType.HOVER_WINDOW -> host.showFloatWindow()
            SideMenuType.SHEARING -> host.showClipboard()
            SideMenuType.SHAKE -> host.shake()
            SideMenuType.VOICES -> {
                // The sound setting is kept per user and phone (1 on, 0 off).
                val userId = MMKVUtil.decodeLong("userId", 0L)
                // The value written is the setting after the flip: with voice on it writes 0, then
                // voice turns off. The key is the prefix plus userId plus instanceId, with 0 for a
                // missing phone. For example, user 7 on phone 12 gives
                // switch_instance_sound_key712.
                MMKVUtil.encode("switch_instance_sound_key$userId${host.currentInsBean?.instanceId ?: 0L}", if (voiceEnabled) 0 else 1)
                setVoiceEnabled(!voiceEnabled)
            }
        }
    }
}
