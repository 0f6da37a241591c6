/*
 * Builds an upgrade prompt from the version text and callbacks it is given, and leaves the
 * download itself to its caller. The caller drives the UI through showDownInfo,
 * showDownloadingState and showDownloadFail, in that order. isDownLoadState can be read from
 * outside and is true from showDownInfo until a failure. Every dismissal, by button or otherwise,
 * ends in onDismissed.
 */
package com.talbera.basic.dialog

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import com.talbera.basic.R
import com.talbera.basic.databinding.BasicDialogAppUpgradeBinding
import com.talbera.bizlibrary.dialog.BaseDialog2
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener

/**
 * Offers an update and shows its download. A mandatory update can't be dismissed: its second
 * button exits the app instead.
 */
class AppUpgradeDialog(
    private val versionDesc: String,
    private val versionStr: String,
    private val isMandatory: Boolean,
    private val onUpdate: () -> Unit,
    private val onClose: () -> Unit,
    private val onExit: () -> Unit,
    private val onDismissed: () -> Unit
) : BaseDialog2<BasicDialogAppUpgradeBinding>() {
    var isDownLoadState = false
        private set

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With isMandatory, back presses and taps outside don't close the dialog.
        isCancelable = !isMandatory
        with(binding) {
            tvVersion.text = getString(R.string.basic_upgrade_title, versionStr)
            tvDesc.text = versionDesc
            tvUpdate.setOnFilterFastClickListener { onUpdate() }
            tvClose.setText(if (isMandatory) R.string.basic_upgrade_exit else R.string.basic_upgrade_later)
            tvClose.setOnFilterFastClickListener {
                if (isMandatory) {
                    onExit()
                } else {
                    // dismiss() comes first and also leads to onDismiss, so onDismissed runs as
                    // well as onClose.
                    dismiss()
                    onClose()
                }
            }
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismissed()
    }

    fun setPermissionBannerVisible(visible: Boolean) {
        binding.tvPermissionBanner.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setPermissionDeniedVisible(visible: Boolean) {
        binding.tvPermissionDenied.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun showDownInfo() {
        isDownLoadState = true
        binding.pbDownload.visibility = View.VISIBLE
        // Disabled so that taps can't start a second download while this one runs.
        binding.tvUpdate.isEnabled = false
        showDownloadingState(0)
    }

    fun showDownloadingState(percent: Int) {
        // percent feeds both the bar and the label, e.g. 42 sets the bar to 42 and formats 42 into
        // the downloading text.
        binding.pbDownload.progress = percent
        binding.tvUpdate.text = getString(R.string.basic_upgrade_downloading, percent)
    }

    fun showDownloadFail(retry: () -> Unit) {
        isDownLoadState = false
        binding.tvUpdate.isEnabled = true
        binding.tvUpdate.setText(R.string.basic_upgrade_retry)
        // Replaces the update listener: after a failure the button calls retry, not onUpdate, and
        // the bar stays shown at its last percent.
        binding.tvUpdate.setOnFilterFastClickListener { retry() }
    }
}
