/*
 * Handles a player error by logging it, queueing a WorkManager job that reports the SDK log file
 * with the instance ID and error code, and stopping playback. The error is then shown in one of
 * three ways. A floating tip is used when the float window is showing. If the app is in the
 * background, the host only records the error for later. Otherwise an error dialog appears, but
 * only if none is already held, so at most one is created until the reconnect action clears it.
 */
package com.talbera.device.biz.player

import android.text.TextUtils
import androidx.fragment.app.FragmentActivity
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.talbera.basic.helper.LogWrite
import com.talbera.basic.service.ReportFileWorker
import com.talbera.bizlibrary.R
import com.talbera.bizlibrary.dialog.CommonDialog
import com.talbera.bizlibrary.dialog.DialogButtonModel
import com.talbera.device.listener.PlayerPlayActivityHost
import com.talbera.libutil.commonutil.Clog
import com.sdk.cphone.coresdk.SDKLogUtil

internal class PlayerPlayErrorHandler(
    private val host: PlayerPlayActivityHost
) {
    /**
     * Stays set once a dialog is created, so later errors show no new dialog; only the reconnect
     * action resets it.
     */
    private var dialog: CommonDialog? = null

    fun onPlayerError(errorCode: Int, status: Int, message: String) {
        LogWrite.i(
            "player",
            "player error !!!!!!! code:$errorCode msg:$message"
        )
        reportErrorFile(errorCode)
        // Reporting and stopping happen before any UI choice, so they take place even when no
        // dialog is shown.
        host.stopPlay(false)
        if (host.isShowFloatWindow()) {
            host.showFloatTipFromFloatWindow(errorCode, status, message)
            return
        }

        val activity = host.asFragmentActivity()
        // A finishing activity gets no dialog.
        if (activity.isFinishing) {
            return
        }
        // While in the background, the error is only recorded by the host.
        if (host.hasEnteredBackgroundForError()) {
            host.markBackgroundError()
            return
        }
        if (dialog == null) {
            dialog = CommonDialog.create {
                configureErrorDialog(activity, message, errorCode, status, this@PlayerPlayErrorHandler, this)
            }
            dialog?.show(activity.supportFragmentManager)
        }
    }

    private fun reportErrorFile(errorCode: Int) {
        val activity = host.asFragmentActivity()
        val path = SDKLogUtil.getPath(activity.application)
        Clog.d("ReportFileWorker", "showErrorDialog filePath:$path")
        // A job is queued if there is a log path or a current instance; without an instance the ID
        // is sent as 0.
        if (!TextUtils.isEmpty(path) || host.currentInsBean != null) {
            val data = Data.Builder()
                .putString("file_path", path)
                .putLong("instance_id", host.currentInsBean?.instanceId ?: 0L)
                .putInt("error_code", errorCode)
                .build()
            val request = OneTimeWorkRequest.Builder(ReportFileWorker::class.java)
                .setInputData(data)
                .build()
            WorkManager.getInstance(activity.application).enqueue(request)
        }
    }

    private fun configureErrorDialog(
        activity: FragmentActivity,
        error: String,
        errorCode: Int,
        errorStatus: Int,
        handler: PlayerPlayErrorHandler,
        config: CommonDialog.Config
    ) {
        config.title = activity.application.resources.getString(R.string.base_note)
        config.description = "$error($errorCode)"
        // Status 804002 gets a single acknowledge button that finishes the activity; any other
        // status offers reconnect or exit.
        if (errorStatus == 804002) {
            config.confirmText = activity.application.resources.getString(
                com.talbera.basic.R.string.basic_i_known
            )
            config.styleModel = DialogButtonModel.SINGLE_BUTTON
            config.onConfirm = { finishOnKnownError(activity) }
        } else {
            config.confirmText = activity.getString(com.talbera.device.R.string.device_reconnection)
            config.cancelText = activity.getString(com.talbera.device.R.string.device_exit_cloud_phone)
            config.onConfirm = { reconnectDevice(handler) }
            config.onCancel = { finishOnCancel(activity) }
        }
    }

    private fun finishOnKnownError(activity: FragmentActivity) {
        activity.finish()
    }

    private fun reconnectDevice(handler: PlayerPlayErrorHandler) {
        LogWrite.i("player", "error dialog click reconnect Device")
        // The held dialog is cleared so that a later error can show a new one.
        handler.dialog = null
        // Reconnects to the current instance, passing the full instance list.
        handler.host.executeConnect(handler.host.currentInsBean, handler.host.instanceBeanList)
    }

    private fun finishOnCancel(activity: FragmentActivity) {
        activity.finish()
    }
}
