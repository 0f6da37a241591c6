/*
 * Bottom dialog that builds a host URL from a host field and an optional port field and hands the
 * URL to a callback. SwitchHostEnvironmentManager replaces the callback so the URL becomes the DIY
 * host and the dialog closes.
 */
package com.talbera.user.dialog

import android.os.Bundle
import android.view.View
import com.talbera.bizlibrary.dialog.BaseBottomDialog2
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.libutil.uiutil.widget.ToastHelper
import com.talbera.user.R
import com.talbera.user.databinding.UserDialogDiyHostBinding

class DiyHostDialog :
    BaseBottomDialog2<UserDialogDiyHostBinding>() {
    /**
     * The default only closes the dialog, so a confirm without setHostCallback drops the URL.
     */
    private var hostCallback: (String) -> Unit = { dismiss() }

    fun setHostCallback(clickListener: (String) -> Unit) {
        hostCallback = clickListener
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.ivClose.setOnFilterFastClickListener {
            dismiss()
        }
        binding.tvConfirm.setOnFilterFastClickListener {
            if (binding.etHost.text.toString().isNotEmpty()) {
                var host = binding.etHost.text.toString()
                host = if (host.startsWith("http://") || host.startsWith("https://")) {
                    binding.etHost.text.toString()
                } else {
                    "http://${binding.etHost.text}"
                }
                var url = host
                // An empty port leaves the URL without a port.
                if (binding.etPort.text.toString().isNotEmpty()) {
                    url += ":${binding.etPort.text}"
                }
                hostCallback.invoke(url)
            } else {
                // An empty host leaves the dialog open and shows a toast.
                ToastHelper.show(
                    resources.getString(R.string.user_enter_domain_name)
                )
            }
        }
    }
}
