/*
 * Binds one entry of a preinstalled-app icon list. createBinding inflates and keeps the binding,
 * getRootView returns its root, and onUpdateViews loads the icon with Glide based on the model's
 * type. Type 0 loads the model's icon file and falls back to an unknown-file image on error; any
 * other type shows the add image. A click reaches the ItemCallback only when type is exactly 1, so
 * types other than 0 and 1 show the add image but do nothing when clicked.
 */
package com.talbera.message.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import com.bumptech.glide.Glide
import com.talbera.basic.R
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.message.bean.PreinstallAppIcon
import com.talbera.message.databinding.ItemPreinstallAppListLayoutBinding

class PreInstallListAppItem(private val itemCallback: ItemCallback) :
    AdapterItem2<PreinstallAppIcon> {

    /**
     * Set in createBinding; getRootView and onUpdateViews fail if they are called before it.
     */
    private lateinit var binding: ItemPreinstallAppListLayoutBinding

    interface ItemCallback {
        fun onAddClick()
    }

    override fun createBinding(inflater: LayoutInflater, parent: ViewGroup): ViewBinding {
        binding = ItemPreinstallAppListLayoutBinding.inflate(inflater, parent, false)
        return binding
    }

    override fun getRootView(): View {
        return binding.root
    }

    override fun initItemViews(root: View) {
    }

    override fun onSetViews() {}

    override fun onUpdateViews(model: PreinstallAppIcon?, position: Int) {
        // A null model leaves the view as it was last bound.
        if (model == null) {
            return
        }
        // type 0 is an installed app icon, any other type is the "add" entry
        if (model.type == 0) {
            Glide.with(binding.root.context)
                .load(model.preinstallAppIconFile)
                .error(R.mipmap.basic_ic_file_unknown)
                .into(binding.imgIcon)
        } else {
            Glide.with(binding.root.context)
                .load(R.mipmap.basic_ic_add_item)
                .error(com.talbera.bizlibrary.R.mipmap.base_ic_status_abnormal)
                .into(binding.imgIcon)
        }

        binding.imgIcon.setOnFilterFastClickListener {
            if (model.type == 1) {
                itemCallback.onAddClick()
            }
        }
    }
}
