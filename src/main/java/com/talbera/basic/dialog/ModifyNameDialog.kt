package com.talbera.basic.dialog

import android.os.Bundle
import android.text.InputFilter
import android.view.View
import com.talbera.basic.databinding.BasicDialogModifyNameBinding
import com.talbera.bizlibrary.dialog.BaseDialog2
import com.talbera.libutil.uiutil.widget.ToastHelper

/**
 * Asks for a name of at most [maxInput] characters, filled with [defaultContent]; an empty name
 * shows [tips] and keeps the dialog open, otherwise OK hands the name to [modifyListener].
 */
class ModifyNameDialog(
    private val title: String,
    private val hint: String,
    private val tips: String,
    private val maxInput: Int,
    private val defaultContent: String,
    private val modifyListener: (String) -> Unit
) : BaseDialog2<BasicDialogModifyNameBinding>() {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.tvTitle.text = title
        binding.etName.hint = hint
        binding.etName.filters = arrayOf(InputFilter.LengthFilter(maxInput))
        binding.etName.setText(defaultContent)
        binding.tvCancel.setOnClickListener { dismiss() }
        binding.tvOk.setOnClickListener {
            val name = binding.etName.text.toString().trim()
            if (name.isEmpty()) {
                ToastHelper.show(tips)
                return@setOnClickListener
            }
            modifyListener(name)
            dismiss()
        }
    }
}
