/*
 * Binds one row of an upload file browser from an UploadFileEntity: folders get a folder icon and
 * an arrow, and other files get an icon picked by extension, a formatted size and a checkbox.
 * Tapping a file row flips its checked flag and keeps the shared GlobalUploadData count and total
 * size in step. Files that FileSizeUtil.isLargeFile flags against 4096L cannot be checked. Every
 * tap, on a folder or a file, then goes to ItemCallback.onFileClick, so the owner decides what
 * opening a folder means. createBinding must run before onUpdateViews or getRootView, since both
 * read the lateinit binding.
 */
package com.talbera.device.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import com.talbera.basic.data.db.room.constant.UploadManageConstant
import com.talbera.basic.data.db.room.entity.UploadFileEntity
import com.talbera.basic.global.GlobalUploadData
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.device.R
import com.talbera.device.databinding.DeviceItemFileNameBinding
import com.talbera.libutil.commonutil.Clog
import com.talbera.libutil.commonutil.FileSizeUtil
import com.talbera.libutil.uiutil.widget.ToastHelper

class FileManageItem(private val itemCallback: ItemCallback) :
    AdapterItem2<UploadFileEntity> {
    /**
     * Set only in createBinding; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var binding: DeviceItemFileNameBinding

    override fun onUpdateViews(model: UploadFileEntity?, position: Int) {
        model ?: return
        binding.tvFileName.text = model.fileName
        binding.tvFileSize.text = FileSizeUtil.getFormatSize(model.fileSize) //显示文件大小
        // Each branch sets the visibility of the arrow, checkbox and size, so a reused row that
        // last showed a folder is fully reset when it shows a file, and the reverse.
        when (model.fileType) { //文件种类图标
            UploadManageConstant.TYPE_FOLDER -> {
                binding.ivFileIcon.setImageResource(R.mipmap.device_ic_file_folder)
                binding.ivArrow.visibility = View.VISIBLE
                binding.cbSelect.visibility = View.GONE
                // INVISIBLE rather than GONE keeps the size text's space, so folder and file rows
                // stay aligned.
                binding.tvFileSize.visibility = View.INVISIBLE
            }
            else -> {
                // Extensions are matched case-sensitively, so "A.ZIP" gets the unknown icon.
                when {
                    model.fileName.endsWith(".zip") -> binding.ivFileIcon.setImageResource(
                        R.mipmap.device_ic_file_zip
                    )
                    model.fileName.endsWith(".rar") -> binding.ivFileIcon.setImageResource(
                        R.mipmap.device_ic_file_zip
                    )
                    model.fileName.endsWith(".txt") -> binding.ivFileIcon.setImageResource(
                        R.mipmap.device_ic_file_txt
                    )
                    else -> binding.ivFileIcon.setImageResource(R.mipmap.device_ic_file_unknown)

                }

                binding.cbSelect.visibility = View.VISIBLE
                binding.ivArrow.visibility = View.GONE
                binding.tvFileSize.visibility = View.VISIBLE
            }
        }
        // The checkbox is reloaded from the model because rows are reused; without this a file
        // could show the previous row's tick.
        if (model.fileType != UploadManageConstant.TYPE_FOLDER) {
            binding.cbSelect.isChecked = model.isChecked
            Clog.d("upFile", "适配器:  :" + model.fileName + " setChecked " + model.isChecked)
        }
        // The listener is replaced on each bind, so the model it captures is always the one this
        // row now shows.
        binding.root.setOnFilterFastClickListener {
            if (model.fileType != UploadManageConstant.TYPE_FOLDER) { //选中功能
                // The checkbox is read here rather than the model; the two agree because both are
                // set together above and in each branch below.
                if (binding.cbSelect.isChecked) {
                    model.isChecked = false
                    binding.cbSelect.isChecked = false
                    // Unchecking undoes exactly what checking added: for a 300-byte file,
                    // uploadCount goes from 2 to 1 and uploadSize drops by 300.
                    GlobalUploadData.run {
                        uploadCount -= 1
                        uploadSize -= model.fileSize
                    }
                } else {
                    // When the size is flagged, only a toast is shown; the model, the checkbox and
                    // the global totals stay unchanged.
                    if (FileSizeUtil.isLargeFile(model.fileSize, 4096L)) {
                        ToastHelper.show(
                            binding.cbSelect.context.resources.getString(R.string.device_maximum_upload_or_size)
                        )
                    } else {
                        model.isChecked = true
                        binding.cbSelect.isChecked = true
                        GlobalUploadData.run {
                            uploadCount += 1
                            uploadSize += model.fileSize
                            Clog.d("uploadBug", "file click +1 GlobalUploadData.uploadCount:$uploadCount")
                        }
                    }
                }
            }
            // Runs after any selection change, including a refused one, so the callback sees the
            // model's current isChecked.
            itemCallback.onFileClick(model)
        }
    }

    override fun createBinding(inflater: LayoutInflater, parent: ViewGroup): ViewBinding {
        binding = DeviceItemFileNameBinding.inflate(inflater, parent, false)
        return binding
    }

    override fun getRootView(): View {
        return binding.root
    }

    override fun initItemViews(root: View) {}

    override fun onSetViews() {
    }

    /**
     * Lets the owner react to taps; a folder tap does nothing else in this item.
     */
    interface ItemCallback {
        fun onFileClick(bean: UploadFileEntity)
    }
}
