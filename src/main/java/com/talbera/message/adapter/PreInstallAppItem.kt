package com.talbera.message.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import com.bumptech.glide.Glide
import com.talbera.basic.R
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.message.bean.PreInstallAppBean
import com.talbera.message.databinding.ItemPreinstallListManageLayoutBinding
import com.luck.picture.lib.utils.PictureFileUtils

/**
 * app列表
 */
class PreInstallAppItem(private val callback: ItemCallback) : AdapterItem2<PreInstallAppBean>
{

    private lateinit var binding: ItemPreinstallListManageLayoutBinding
    override fun createBinding(inflater: LayoutInflater, parent: ViewGroup): ViewBinding
    {
        binding = ItemPreinstallListManageLayoutBinding
            .inflate(inflater, parent, false)
        return binding
    }

    override fun getRootView(): View = binding.root

    override fun initItemViews(root: View)
    { }

    override fun onSetViews()
    { }

    override fun onUpdateViews(model: PreInstallAppBean?, position: Int)
    {
        if (model == null)
        {
            return
        }
        val name = model.preinstallAppName
        // Falls back to fileName when the app name is empty.
        binding.tvName.text = if (name.isEmpty()) model.fileName else name
        binding.tvVersion.text = model.appVersion
        // The byte count is formatted by the picture library's PictureFileUtils.
        binding.tvAppSize.text = PictureFileUtils.formatAccurateUnitFileSize(model.fileSize.toLong())
        // Only "1" shows the error tip in place of the version row. Any other value shows the
        // version.
        if(model.notAllowInstall == "1")
        {
            binding.errorTip.visibility = View.VISIBLE
            binding.versionLayout.visibility = View.GONE
        }
        else
        {
            binding.versionLayout.visibility = View.VISIBLE
            binding.errorTip.visibility = View.GONE
        }
        // An empty icon path uses the local unknown-file icon instead of loading.
        if(model.preinstallAppIconFile.isEmpty())
        {
            binding.imgIcon.setImageResource(R.mipmap.basic_ic_file_unknown)
        }
        else
        {
            Glide.with(binding.root.context).load(model.preinstallAppIconFile)
                .i(com.talbera.bizlibrary.R.mipmap.base_ic_status_abnormal).into(binding.imgIcon)
        }
        // Rebound on every update so onRemove receives this row's current model.
        binding.tvRemove.setOnFilterFastClickListener {
            callback.onRemove(model)
        }
    }

    interface ItemCallback
    {
        fun onRemove(model: PreInstallAppBean)
    }
}
