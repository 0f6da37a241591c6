/*
 * Wraps the caller's listener in result, which dismisses the sheet before forwarding, and both the
 * camera and the album buttons hand that wrapper to PictureSelectorHelper. isCrop goes to both
 * helper calls, and the sheet's llPermission view goes along with them.
 */
package com.talbera.basic.dialog

import android.os.Bundle
import android.view.View
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import com.talbera.basic.databinding.BasicDialogPictureSelectorBinding
import com.talbera.basic.helper.PictureSelectorHelper
import com.talbera.bizlibrary.dialog.BaseBottomDialog2
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener

/**
 * Take a photo or pick one from the album (cropped when [isCrop]); the picture goes to
 * [onResultCallbackListener] and the sheet closes.
 */
class PictureSelectorDialog(
    private val isCrop: Boolean,
    private val onResultCallbackListener: OnResultCallbackListener<LocalMedia>
) : BaseBottomDialog2<BasicDialogPictureSelectorBinding>() {

    /**
     * Dismissing first means the sheet is gone whether the pick ends in a result or a cancel, and
     * the caller then sees the same outcome.
     */
    private val result = object : OnResultCallbackListener<LocalMedia> {
        override fun onResult(result: ArrayList<LocalMedia>) {
            dismiss()
            onResultCallbackListener.onResult(result)
        }

        override fun onCancel() {
            dismiss()
            onResultCallbackListener.onCancel()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.tvCamera.setOnFilterFastClickListener {
            PictureSelectorHelper.openCamera(requireContext(), isCrop, binding.llPermission, result)
        }
        binding.tvAlbum.setOnFilterFastClickListener {
            PictureSelectorHelper.showPictureSelectorView(requireContext(), isCut = isCrop, llPermission = binding.llPermission, callBack = result)
        }
        // Cancel here only dismisses; the caller's onCancel is not called.
        binding.tvCancel.setOnFilterFastClickListener { dismiss() }
    }
}
