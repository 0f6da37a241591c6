/*
 * Creates a dialog fragment's view binding by reflection from the subclass's type argument, so a
 * subclass names its binding only as VB. The binding is read through binding, which throws if
 * onCreateView has not run yet. onStart clears the window background so the layout's own
 * background shows.
 */
package com.talbera.bizlibrary.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.viewbinding.ViewBinding
import java.lang.reflect.ParameterizedType

/**
 * Inflates the binding named by the subclass's type argument, e.g. VB of Foo : BaseDialog2<VB>.
 */
@Suppress("UNCHECKED_CAST")
internal fun <VB : ViewBinding> inflateBinding(owner: Any, inflater: LayoutInflater, container: ViewGroup?): VB {
    var type: Class<*> = owner.javaClass
    // Climbs past subclasses that pass no type argument. For Bar : Foo with Foo :
    // BaseDialog2<FooBinding>, Bar's superclass Foo is plain, so the loop moves to Foo and reads
    // FooBinding.
    while (type.genericSuperclass !is ParameterizedType) type = type.superclass
    val bindingClass = (type.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<VB>
    // Calls the binding's static inflate(inflater, container, false). Passing false leaves
    // attaching the view to the fragment.
    return bindingClass.getMethod("inflate", LayoutInflater::class.java, ViewGroup::class.java, Boolean::class.java)
        .invoke(null, inflater, container, false) as VB
}

/**
 * Centred dialog whose view is the binding VB, which the base creates.
 */
abstract class BaseDialog2<VB : ViewBinding> : DialogFragment() {
    private var _binding: VB? = null
    val binding: VB get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = inflateBinding(this, inflater, container)
        return binding.root
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
    }

    open fun show(manager: FragmentManager) {
        show(manager, javaClass.simpleName)
    }

    override fun dismiss() {
        if (isAdded) dismissAllowingStateLoss()
    }
}
