/*
 * Puts the order code currently shown in the detail binding on the clipboard as plain text
 * labelled "text", then shows the basic copy-success toast.
 */
package com.talbera.transaction.activity

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import com.talbera.basic.R
import com.talbera.libutil.listener.OnNotDoubleClickListener
import com.talbera.libutil.uiutil.widget.ToastHelper
import com.talbera.transaction.databinding.TransactionActivityOrderDetailBinding

/** Copies the order number shown on the detail screen. */
class OrderCopyClickListener(
    private val binding: TransactionActivityOrderDetailBinding,
    private val activity: Activity
) : OnNotDoubleClickListener() {
    override fun onNotDoubleClick(v: View) {
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The text is read at click time, so whatever the view shows at that moment is copied.
        clipboard.setPrimaryClip(ClipData.newPlainText("text", binding.tvOrderCode.text))
        ToastHelper.show(activity.getString(R.string.basic_copy_success))
    }
}
