/*
 * Shows the line picker as an AlertDialog around a RecyclerView over host.checkLineUrlList. While
 * the dialog is up, its adapter is exposed as host.lineSwitchAdapter; dismissing clears it. A
 * chosen line that differs from the current one becomes the current line and the player bean's
 * gateway, and play is stopped and restarted.
 */
package com.talbera.device.biz.player

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talbera.basic.bean.LineSwitchBean
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.bizlibrary.adapter.BaseRvAdapter2
import com.talbera.device.adapter.LineSwitchItem
import com.talbera.device.listener.PlayerPlayActivityHost

/** The network lines with their measured delays; picking one reconnects the stream through that line's gateway (its lineTag). */
class PlayerLineSwitchManager(private val host: PlayerPlayActivityHost) {

    fun showLineSwitch() {
        val activity = host.asFragmentActivity()
        // Declared before the dialog exists so the row callback can dismiss it; it is assigned
        // when show() returns.
        var dialog: AlertDialog? = null
        val adapter = object : BaseRvAdapter2<LineSwitchBean>(host.checkLineUrlList) {
            override fun onCreateItem(viewType: Int): AdapterItem2<LineSwitchBean> = LineSwitchItem(object : LineSwitchItem.ItemCallback {
                override fun onLineSelected(model: LineSwitchBean) {
                    dialog?.dismiss()
                    // Lines are compared by lineTag. Picking the current line just closes the
                    // dialog, with no reconnect.
                    if (model.lineTag == host.currentLineSwitchBean?.lineTag) return
                    host.currentLineSwitchBean = model
                    host.mPlayerBean?.currentGateway = model.lineTag
                    // Play is stopped before it restarts on the new gateway.
                    host.stopPlay(false)
                    host.playSDKManager.startPlayWithLayout()
                }

                // Lets each row mark the line currently in use.
                override fun getSelectedLineTag() = host.currentLineSwitchBean?.lineTag
            })
        }
        // Exposed to the host only while the dialog is open; the dismiss listener sets it back to
        // null.
        host.lineSwitchAdapter = adapter
        val list = RecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(activity)
            // the rows' light text on the player's dark
            setBackgroundResource(com.talbera.basic.R.color.basic_color_333333)
            this.adapter = adapter
        }
        dialog = AlertDialog.Builder(activity).setView(list).setOnDismissListener { host.lineSwitchAdapter = null }.show()
    }
}
