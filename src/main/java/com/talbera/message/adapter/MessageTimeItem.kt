/*
 * Shows a time header row in the message list by copying MessageItemBean.time into a single text
 * view. createBinding must run before getRootView or onUpdateViews use the lateinit binding. A
 * null model leaves the previous text in place.
 */
package com.talbera.message.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.message.bean.MessageItemBean
import com.talbera.message.databinding.ItemMessageTimeListLayoutBinding

class MessageTimeItem : AdapterItem2<MessageItemBean> {

    private lateinit var binding: ItemMessageTimeListLayoutBinding

    override fun createBinding(inflater: LayoutInflater, parent: ViewGroup): ViewBinding {
        binding = ItemMessageTimeListLayoutBinding.inflate(inflater, parent, false)
        return binding
    }

    override fun getRootView(): View {
        return binding.root
    }

    override fun initItemViews(root: View) {
    }

    override fun onSetViews() {
    }

    override fun onUpdateViews(model: MessageItemBean?, position: Int) {
        if (model == null) {
            return
        }
        binding.time.text = model.time
    }
}
