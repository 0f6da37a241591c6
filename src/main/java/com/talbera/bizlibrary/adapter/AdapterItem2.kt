package com.talbera.bizlibrary.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding

/**
 * One row kind of a [BaseRvAdapter2]: it makes its binding, then shows each model given to it.
 */
interface AdapterItem2<T> {
    fun createBinding(inflater: LayoutInflater, parent: ViewGroup): ViewBinding

    fun getRootView(): View

    fun initItemViews(root: View)

    fun onSetViews()

    fun onUpdateViews(model: T?, position: Int)
}
