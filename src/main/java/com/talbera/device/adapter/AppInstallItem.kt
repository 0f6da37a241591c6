/*
 * Binds one UploadFileEntity row for picking local APKs to upload and keeps the shared
 * GlobalUploadData totals in step with what is picked. Each click flips the entity's isChecked
 * flag. It moves uploadCount by one and uploadSize by fileSize in the same direction, then asks
 * the callback to refresh the bottom bar. The selection is stored on the entity, so rebinding
 * restores the checkbox from model.isChecked.
 */
package com.talbera.device.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import com.bumptech.glide.Glide
import com.talbera.basic.data.db.room.entity.UploadFileEntity
import com.talbera.basic.databinding.BasicItemUploadApkChildBinding
import com.talbera.basic.global.GlobalUploadData
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.device.R
import com.talbera.libutil.commonutil.Clog
import com.talbera.libutil.commonutil.FileSizeUtil
import com.talbera.libutil.uiutil.widget.ToastHelper

class AppInstallItem(private val itemCallback: ItemCallback) : AdapterItem2<UploadFileEntity> {

    private lateinit var binding: BasicItemUploadApkChildBinding

    override fun createBinding(inflater: LayoutInflater, parent: ViewGroup): ViewBinding {
        binding = BasicItemUploadApkChildBinding.inflate(inflater, parent, false)
        return binding
    }

    override fun getRootView(): View {
        return binding.root
    }

    override fun initItemViews(root: View) {

    }

    override fun onSetViews() {

    }

    override fun onUpdateViews(model: UploadFileEntity?, position: Int) {
        model ?: return
        Glide.with(binding.root.context).load("file://" + model.apkIcon)
            .error(com.talbera.basic.R.mipmap.basic_ic_image_lose).into(binding.ivApkIcon)
        binding.tvApkName.text = model.fileName
        binding.tvApkSize.text = FileSizeUtil.getFormatSize(model.fileSize)
        binding.cbSelect.isChecked = model.isChecked

        // Both branches change count and size together. The totals match the checked rows only as
        // long as every toggle goes through this listener.
        binding.rlLayoutApp.setOnClickListener {
            // Unchecking is never blocked. It undoes exactly what checking added: one from the
            // count and fileSize from the size.
            if (model.isChecked) {
                //变成false的情况
                model.isChecked = false
                GlobalUploadData.uploadCount -= 1
                Clog.d(
                    "uploadBug",
                    "click - 1 GlobalUploadData.uploadCount:${GlobalUploadData.uploadCount}"
                )
                GlobalUploadData.uploadSize -= model.fileSize
                itemCallback.setBottomBarData()
            } else {
                // Only selecting checks the size. When FileSizeUtil.isLargeFile reports true
                // against 4096, a toast is shown, isChecked stays false and the totals are left as
                // they were.
                if (FileSizeUtil.isLargeFile(model.fileSize, 4096L)) {
                    ToastHelper.show(
                        binding.root.context.resources.getString(R.string.device_maximum_upload_or_size)
                    )
                } else {
                    //变成true
                    model.isChecked = true
                    GlobalUploadData.uploadCount += 1
                    Clog.d(
                        "uploadBug",
                        "click + 1 GlobalUploadData.uploadCount:${GlobalUploadData.uploadCount}"
                    )
                    GlobalUploadData.uploadSize += model.fileSize
                    itemCallback.setBottomBarData()
                }

            }
            // This runs on every path, including the rejected one, so after any click the checkbox
            // matches model.isChecked.
            binding.cbSelect.isChecked = model.isChecked
        }
    }

    interface ItemCallback {
        /**
         * 赋值底部bar数据
         */
        fun setBottomBarData()
    }
}
