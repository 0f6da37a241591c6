/*
 * Wraps each manage action in a dialog and sends it through requestApi in the activity's
 * lifecycleScope. Rename and batch rename collect input in their own dialogs. Reboot, reset and
 * gallery clearing share one CommonDialog confirmation built by confirm. Every path ends in send.
 * ctx must be a FragmentActivity; any other Context makes the cast throw ClassCastException.
 */
package com.talbera.device.helper

import android.content.Context
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.talbera.basic.bean.ApiBaseResult
import com.talbera.basic.data.network.flow.requestApi
import com.talbera.basic.dialog.ModifyNameDialog
import com.talbera.bizlibrary.dialog.CommonDialog
import com.talbera.device.R
import com.talbera.device.datasource.DeviceManagerDataSource
import com.talbera.device.dialog.BatchReNameDialog
import com.talbera.libutil.uiutil.widget.ToastHelper
import kotlinx.coroutines.launch

/**
 * Runs one manage function on the cloud phones [ids] (comma-separated) of a screen [ctx] after
 * asking the user, and calls [onDone] when the server has taken it; a failure shows its message.
 */
class FunctionHelper private constructor(private val onDone: () -> Unit) {
    /**
     * One data source per helper, shared by all of its requests.
     */
    private val dataSource = DeviceManagerDataSource()

    fun rename(ctx: Context, tagName: String, ids: String) {
        // NAME_MAX (16) and the empty-name message are passed to the dialog. Its callback sends
        // the rename for all ids.
        ModifyNameDialog(ctx.getString(R.string.manage_rename_title), ctx.getString(R.string.manage_rename_hint),
            ctx.getString(R.string.manage_name_cant_empty), NAME_MAX, tagName) { name ->
            send(ctx) { dataSource.renameDevice(name, ids) }
        }.show((ctx as FragmentActivity).supportFragmentManager)
    }

    /** Names the phones name + a serial of [digits] digits counting from the start number (BatchReNameDialog). */
    fun batchRename(ctx: Context, ids: String) {
        BatchReNameDialog { name, digits, start -> send(ctx) { dataSource.batchRenameDevices(ids, name, digits, start) } }
            .show((ctx as FragmentActivity).supportFragmentManager)
    }

    fun rebootInstance(ctx: Context, ids: String) = confirm(ctx, R.string.manage_reboot, R.string.manage_reboot_tip) { dataSource.queryDevices(ids) }

    fun resetInstance(ctx: Context, ids: String) = confirm(ctx, R.string.manage_reset, R.string.manage_reset_tip) { dataSource.refreshDevices(ids) }

    fun clearGallery(ctx: Context, ids: String) =
        confirm(ctx, R.string.manage_clear, R.string.manage_clear_tip) { dataSource.cleanDevices(ids, CLEAN_GALLERY) }

    /**
     * The call runs only from onConfirm, so nothing is sent until the user confirms.
     */
    private fun confirm(ctx: Context, titleId: Int, tipId: Int, call: suspend () -> Any?) {
        CommonDialog.create {
            title = ctx.getString(titleId)
            description = ctx.getString(tipId)
            onConfirm = { send(ctx, call) }
        }.show((ctx as FragmentActivity).supportFragmentManager)
    }

    @Suppress("UNCHECKED_CAST")
    private fun send(ctx: Context, call: suspend () -> Any?) {
        (ctx as FragmentActivity).lifecycleScope.launch {
            // The call's result is cast to an ApiBaseResult (or null) for requestApi. A failure
            // toasts its message, and success runs onDone.
            requestApi<Any?>({ _, msg -> ToastHelper.show(msg) }, { _, _ -> onDone() }) { call() as ApiBaseResult<Any?>? }
        }
    }

    companion object {
        const val NAME_MAX = 16
        /** cleanType of the gallery (pictures and videos). */
        private const val CLEAN_GALLERY = "1"

        fun newInstance(onDone: () -> Unit) = FunctionHelper(onDone)
    }
}
