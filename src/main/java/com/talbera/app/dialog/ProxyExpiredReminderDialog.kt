/*
 * Shows a reminder dialog with a title, scrollable content, and close, copy and renew actions,
 * each forwarding to a callback that the caller sets beforehand. Close and renew dismiss the
 * dialog before calling back, while copy leaves it open. onStart turns off dismissal by the Back
 * key and by touches outside the dialog, so taps inside the dialog decide when it closes.
 */
package com.talbera.app.dialog

import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.View
import com.talbera.app.databinding.AppDialogProxyExpiredReminderBinding
import com.talbera.bizlibrary.dialog.BaseDialog2
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener

class ProxyExpiredReminderDialog(
    private val title: String,
    private val content: String
) : BaseDialog2<AppDialogProxyExpiredReminderBinding>() {
    private var closeCallback: () -> Unit = {}
    private var copyCallback: () -> Unit = {}
    private var renewCallback: () -> Unit = {}

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        with(binding) {
            tvTitle.text = title
            tvContent.apply {
                text = content
                // Content longer than the view scrolls inside the TextView, and the scroll bar
                // gives a visible hint of this.
                movementMethod = ScrollingMovementMethod()
                isVerticalScrollBarEnabled = true
            }
            ivClose.setOnFilterFastClickListener {
                dismiss()
                closeCallback()
            }
            // Copy keeps the dialog open, so the user can still renew or close it afterwards.
            btnCopy.setOnFilterFastClickListener {
                copyCallback()
            }

            // Dismissal happens before renewCallback, so the callback runs with the dialog already
            // going away.
            btnRenew.setOnFilterFastClickListener {
                dismiss()
                renewCallback()
            }
        }
    }

    fun setCopyCallback(copyCallback: () -> Unit) {
        this.copyCallback = copyCallback
    }

    fun setRenewCallback(renewCallback: () -> Unit) {
        this.renewCallback = renewCallback
    }

    fun setCloseCallback(closeCallback: () -> Unit) {
        this.closeCallback = closeCallback
    }

    override fun onStart() {
        super.onStart()
        //按Back键不会dismiss弹窗
        this.isCancelable = false
        //点击空白不会dismiss弹窗
        dialog?.setCanceledOnTouchOutside(false)
    }
}
