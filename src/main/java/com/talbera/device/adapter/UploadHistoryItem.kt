/*
 * Shows one UploadHistoryBean as a row in the upload history. The file-type icon is chosen from
 * the file name's extension and is replaced by appIconFile, loaded through Glide, when that is
 * present. The row also shows the upload end time, an instance label and the status text, and
 * passes taps on rightView to ItemCallback with the record id and the adapter position.
 * createBinding must run before the other methods because they read the binding it stores.
 */
package com.talbera.device.adapter

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import com.bumptech.glide.Glide
import com.talbera.basic.DateUtil
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.device.R
import com.talbera.device.bean.UploadHistoryBean
import com.talbera.device.databinding.DeviceItemUploadHistoryBinding
import java.util.Locale

class UploadHistoryItem(
    private val itemCallback: ItemCallback
) : AdapterItem2<UploadHistoryBean> {
    private lateinit var binding: DeviceItemUploadHistoryBinding

    override fun createBinding(inflater: LayoutInflater, parent: ViewGroup): ViewBinding {
        binding = DeviceItemUploadHistoryBinding.inflate(inflater, parent, false)
        return binding
    }

    override fun getRootView(): View {
        return binding.root
    }

    override fun initItemViews(root: View) {
    }

    override fun onSetViews() {
    }

    /**
     * A null model returns early and leaves the reused row unchanged.
     */
    override fun onUpdateViews(model: UploadHistoryBean?, position: Int) {
        if (model == null) {
            return
        }
        // Any earlier Glide request on this reused ImageView is cleared first, so a load started
        // for another row cannot finish later and overwrite the icon chosen here.
        Glide.with(binding.ivFileIcon.context).clear(binding.ivFileIcon)
        // The extension is matched after lowercasing, so "Game.XAPK" gets the apk icon.
        // "data.tar.gz" matches no branch and gets the unknown icon. The zip/rar check comes
        // first.
        when {
            model.fileName.lowercase(Locale.getDefault()).endsWith(".zip") || model.fileName.lowercase(Locale.getDefault())
                .endsWith(".rar") -> {
                binding.ivFileIcon.setImageResource(R.mipmap.device_ic_file_zip)
            }
            model.fileName.lowercase(Locale.getDefault()).endsWith(".txt") -> {
                binding.ivFileIcon.setImageResource(R.mipmap.device_ic_file_txt)
            }
            model.fileName.lowercase(Locale.getDefault()).endsWith(".apk") || model.fileName.lowercase(Locale.getDefault())
                .endsWith(".xapk") -> {
                binding.ivFileIcon.setImageResource(R.mipmap.device_ic_file_apk)
            }
            else -> {
                binding.ivFileIcon.setImageResource(R.mipmap.device_ic_file_unknown)
            }
        }
        // When appIconFile is non-null, the Glide load replaces the extension icon. If the load
        // fails, the basic module's unknown-file icon is shown, not the extension icon.
        model.appIconFile?.let {
            Glide.with(binding.ivFileIcon.context).load(it)
                .error(com.talbera.basic.R.mipmap.basic_ic_file_unknown).into(
                    binding.ivFileIcon
                )
        }
        binding.tvFileName.text = model.fileName
        // An uploadEndTime of 0 hides the time. INVISIBLE keeps the view's space, so the row
        // layout does not shift between entries that have a time and entries that do not.
        if (model.uploadEndTime == 0L) {
            binding.tvFileTime.visibility = View.INVISIBLE
        } else {
            binding.tvFileTime.visibility = View.VISIBLE
            binding.tvFileTime.text =
                DateUtil.timeToFormat(model.uploadEndTime, "yyyy-MM-dd HH:mm:ss")
        }
        // TextUtils.isEmpty is true for both null and "", so a missing or blank instanceName falls
        // back to instanceCode.
        binding.tvInsName.text =
            if (TextUtils.isEmpty(model.instanceName)) model.instanceCode else model.instanceName
        binding.tvUploadStatus.text = model.uploadStatusDesc
        // The position passed on is the one given to this bind; it is not looked up again when the
        // tap happens.
        binding.rightView.setOnClickListener {
            itemCallback.onRecordAction(model.fileRecordId, position)
        }
    }

    interface ItemCallback {
        fun onRecordAction(fileRecordId: Long, position: Int)
    }
}
