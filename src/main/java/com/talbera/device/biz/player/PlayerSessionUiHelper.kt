/*
 * Hides the host screen's network tip banner by setting its bound layout to GONE.
 */
package com.talbera.device.biz.player

import android.view.View
import com.talbera.device.listener.PlayerPlayActivityHost

object PlayerSessionUiHelper {

    fun hideNetworkTipLayout(host: PlayerPlayActivityHost) {
        host.viewBinding.layoutNetworkTip.root.visibility = View.GONE
    }
}
