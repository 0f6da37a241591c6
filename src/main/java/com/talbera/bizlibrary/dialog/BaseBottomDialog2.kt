package com.talbera.bizlibrary.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.viewbinding.ViewBinding
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Dialog that rises from the bottom of the screen, its view the binding VB, which the base creates.
 */
abstract class BaseBottomDialog2<VB : ViewBinding> : BottomSheetDialogFragment() {
    private var _binding: VB? = null
    val binding: VB get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = inflateBinding(this, inflater, container)
        return binding.root
    }

    open fun show(manager: FragmentManager) {
        show(manager, javaClass.simpleName)
    }

    override fun dismiss() {
        if (isAdded) dismissAllowingStateLoss()
    }
}
