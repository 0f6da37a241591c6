/*
 * Fills the dialog's title and name field when its view is created, and returns the entered name
 * through the constructor's callback.
 */
package com.talbera.message.dialog

import android.os.Bundle
import android.view.View
import com.talbera.bizlibrary.dialog.BaseDialog2
import com.talbera.message.databinding.MessageDialogPreinstallGroupNameBinding

/** Asks for a group's name, filled with [name]; OK hands the text to [onConfirm]. */
class PreInstallGroupNameDialog(
    private val title: String,
    private val name: String,
    private val onConfirm: (String) -> Unit
) : BaseDialog2<MessageDialogPreinstallGroupNameBinding>() {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.tvTitle.text = title
        binding.etName.setText(name)
        binding.tvCancel.setOnClickListener { dismiss() }
        binding.tvOk.setOnClickListener {
            // Trimmed, so "  abc " becomes "abc"; blank input reaches onConfirm as an empty
            // string, and the dialog closes either way.
            onConfirm(binding.etName.text.toString().trim())
            dismiss()
        }
    }
}
