/*
 * Binds one phone row to its name and code, and hands a tap on the row to the optional onClick.
 */
package com.talbera.basic.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import com.talbera.basic.bean.InstanceBean
import com.talbera.basic.databinding.BasicItemInstanceBinding
import com.talbera.bizlibrary.adapter.AdapterItem2

/** A phone's name and code; a tap goes to onClick when there is one. */
class InstanceItem(private val onClick: ((InstanceBean) -> Unit)?) : AdapterItem2<InstanceBean> {
    /**
     * Set by createBinding, which has to run before getRootView or onUpdateViews.
     */
    private lateinit var binding: BasicItemInstanceBinding

    override fun createBinding(inflater: LayoutInflater, parent: ViewGroup): ViewBinding =
        BasicItemInstanceBinding.inflate(inflater, parent, false).also { binding = it }

    override fun getRootView(): View = binding.root

    override fun initItemViews(root: View) {
    }

    override fun onSetViews() {
    }

    override fun onUpdateViews(model: InstanceBean?, position: Int) {
        // A null model leaves the row showing what it showed before.
        model ?: return
        binding.tvInstanceName.text = model.instanceName
        binding.tvInstanceCode.text = model.instanceCode
        // Set again on every bind, so a reused row reports the phone it now shows.
        binding.root.setOnClickListener { onClick?.invoke(model) }
    }
}
