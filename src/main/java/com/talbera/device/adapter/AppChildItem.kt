/*
 * Binds one AppBean row: its icon is loaded with Glide, falling back to a lost-image picture, and
 * its name and package name are shown. The checkbox is ticked only when the callback's selected
 * package name equals this row's package name. The ItemCallback holds the mode and the selection
 * and receives clicks, so this item keeps no selection of its own. In mode 2, system apps are
 * shown at half alpha, disabled, and their clicks are ignored.
 */
package com.talbera.device.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import com.bumptech.glide.Glide
import com.talbera.basic.R
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.device.bean.AppBean
import com.talbera.device.databinding.DeviceItemAppChildBinding
import com.talbera.libutil.commonutil.Clog

class AppChildItem(private val itemCallback: ItemCallback) : AdapterItem2<AppBean> {

    /**
     * Set in createBinding and read by getRootView and onUpdateViews, so createBinding must run
     * first or the lateinit access throws.
     */
    private lateinit var binding: DeviceItemAppChildBinding

    override fun createBinding(inflater: LayoutInflater, parent: ViewGroup): ViewBinding {
        binding = DeviceItemAppChildBinding.inflate(inflater, parent, false)
        return binding
    }

    override fun getRootView(): View {
        return binding.root
    }

    override fun initItemViews(root: View) {

    }

    override fun onSetViews() {

    }

    override fun onUpdateViews(model: AppBean?, position: Int) {
        // A null model returns early and leaves the views as they were last bound.
        model ?: return
        Glide.with(binding.ivAppIcon.context)
            .load(model.appIconUrl)
            .error(R.mipmap.basic_ic_image_lose)
            .into(binding.ivAppIcon)
        binding.tvAppName.text = model.appName
        binding.tvAppPackageName.text = model.packageName
        //checkbox 根据当前选择的app来判断
        binding.checkBox.isChecked = itemCallback.getSelectedPackageName() == model.packageName
        // Example: mode 2 with systemApp true gives edit = true, a disabled root and alpha 0.5.
        // Any other mode, or a non-system app, gives full alpha and an enabled root.
        val edit = itemCallback.getMode() == 2 && model.systemApp
        binding.root.isEnabled = !edit
        binding.root.alpha = if (edit) 0.5f else 1f

        Clog.d("appAdapter","selectPackageName:${itemCallback.getSelectedPackageName()}")
        Clog.d("appAdapter","data.packageName:${model.packageName}")
        Clog.d("appAdapter","checkBox.isChecked:${binding.checkBox.isChecked}")

        binding.rlAppLayout.setOnFilterFastClickListener {
            // The mode is read again from the callback at click time instead of reusing edit, so a
            // mode change made after binding still applies.
            if (itemCallback.getMode() == 2 && model.systemApp) {
                return@setOnFilterFastClickListener
            }
            // The checkbox is not changed here. It shows the new selection only after the row is
            // rebound.
            itemCallback.selectPackage(model.packageName)
        }
    }

    /**
     * 选择app
     */
    interface ItemCallback {
        /**
         * 选择
         */
        fun selectPackage(packageName: String)

        fun getMode(): Int

        fun getSelectedPackageName(): String
    }
}
