/*
 * Shows one instance's name and OS version as a list row. createBinding fills a lateinit binding,
 * so it must run before onUpdateViews or getRootView, which otherwise throw
 * UninitializedPropertyAccessException.
 */
package com.talbera.transaction.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import com.talbera.basic.bean.InstanceBean
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.transaction.databinding.TransactionItemOrderInstanceBinding

class OrderInstanceItem : AdapterItem2<InstanceBean> {
    private lateinit var binding: TransactionItemOrderInstanceBinding

    /**
     * A null model returns early and leaves the previous texts in place.
     */
    override fun onUpdateViews(model: InstanceBean?, position: Int) {
        if (model == null) {
            return
        }
        binding.tvInstanceName.text = model.instanceName
        binding.tvOsVersion.text = model.osVersion
    }

    override fun createBinding(inflater: LayoutInflater, parent: ViewGroup): ViewBinding {
        binding = TransactionItemOrderInstanceBinding.inflate(
            inflater, parent, false
        )
        return binding
    }

    override fun getRootView(): View = binding.root

    override fun initItemViews(root: View) {

    }

    override fun onSetViews() {

    }
}
