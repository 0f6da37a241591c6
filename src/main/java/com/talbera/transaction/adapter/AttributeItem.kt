/*
 * Binds one SpecBean to an attribute row: createBinding inflates the layout and stores it, and it
 * must run before onUpdateViews or getRootView read the lateinit binding. Each update then sets
 * the name and loads the picture.
 */
package com.talbera.transaction.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import com.bumptech.glide.Glide
import com.talbera.basic.R
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.transaction.bean.SpecBean
import com.talbera.transaction.databinding.TransactionItemAttributeBinding

class AttributeItem : AdapterItem2<SpecBean> {


    private lateinit var binding: TransactionItemAttributeBinding

    override fun onUpdateViews(model: SpecBean?, position: Int) {
        if (model == null) return
        binding.tvAttributeName.text = model.specName
        // Glide loads specPicUrl into the icon and falls back to the basic lost-image mipmap when
        // the load fails.
        Glide.with(binding.root.context).load(model.specPicUrl).error(R.mipmap.basic_ic_image_lose)
            .into(binding.ivAttributeIcon)

    }

    override fun onSetViews() {

    }

    override fun createBinding(inflater: LayoutInflater, parent: ViewGroup): ViewBinding {
        binding = TransactionItemAttributeBinding.inflate(inflater,parent, false)
        return binding
    }

    override fun getRootView(): View {
        return binding.root
    }

    override fun initItemViews(root: View) {

    }

}
