/*
 * Shows the play page's abnormal-state panel for a banned, maintained or offline instance.
 * showAbnormal makes the panel visible and fills its icon and texts through showStatus. The other
 * public methods only read or clear the panel's root visibility.
 */
package com.talbera.device.biz.player

import android.view.View
import com.talbera.basic.bean.InstanceBean
import com.talbera.bizlibrary.R
import com.talbera.device.listener.PlayerPlayActivityHost

/**
 * 维护 / 下线 / 封禁等异常状态展示
 */
class PlayerAbnormalUiController(
    private val host: PlayerPlayActivityHost,
) {

    /**
     * The cause line is shown only when tvCauseStr is neither null nor empty, and the function row
     * is hidden in every case.
     */
    private fun showStatus(imgTipRes: Int, tvTipStr: String, tvCauseStr: String?) {
        val layoutBinding = host.viewBinding.layoutAbnormalSwitch
        layoutBinding.ivTips.setImageResource(imgTipRes)
        layoutBinding.tvTips.text = tvTipStr
        val causeHidden = tvCauseStr.isNullOrEmpty()
        layoutBinding.tvAbnormalCause.text = tvCauseStr
        layoutBinding.tvAbnormalCause.visibility = if (causeHidden) View.GONE else View.VISIBLE
        layoutBinding.tvAbnormalFunction.visibility = View.GONE
    }

    /**
     * The banned state is the only one that passes a cause, which is instance.disableReason.
     */
    private fun showBannedStatus(instance: InstanceBean) {
        showStatus(
            R.mipmap.base_ic_status_abnormal,
            host.asFragmentActivity().getString(com.talbera.basic.R.string.basic_banned),
            instance.disableReason,
        )
    }

    private fun showMaintainStatus() {
        showStatus(
            R.mipmap.base_ic_status_abnormal,
            host.asFragmentActivity().getString(com.talbera.basic.R.string.basic_fix),
            null,
        )
    }

    private fun showOfflineStatus() {
        showStatus(
            R.mipmap.base_ic_status_abnormal,
            host.asFragmentActivity().getString(com.talbera.basic.R.string.basic_offline),
            null,
        )
    }

    fun hideAbnormalLayout() {
        host.viewBinding.layoutAbnormalSwitch.root.visibility = View.GONE
    }

    fun isAbnormalLayoutShowing(): Boolean {
        return host.viewBinding.layoutAbnormalSwitch.root.visibility == View.VISIBLE
    }

    fun showAbnormal(instance: InstanceBean) {
        val layoutBinding = host.viewBinding.layoutAbnormalSwitch
        layoutBinding.root.visibility = View.VISIBLE
        // The order of these checks sets the priority: disableMark first, then maintainMark, then
        // offlineMark. For example, an instance with maintainMark 1 and offlineMark 1 shows the
        // maintenance text. If no mark is 1, the panel is still made visible, but its icon and
        // texts keep whatever values they had last.
        when {
            1 == instance.disableMark -> showBannedStatus(instance)
            1 == instance.maintainMark -> showMaintainStatus()
            1 == instance.offlineMark -> showOfflineStatus()
        }
    }
}
