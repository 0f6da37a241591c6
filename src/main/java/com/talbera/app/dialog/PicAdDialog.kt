/*
 * Shows an image ad loaded from picUrl, with a "don't show today" checkbox. Callers register the
 * close, picture-click and dismiss callbacks, each of which defaults to an empty lambda. The close
 * and picture-click callbacks receive the checkbox state at the moment of the tap. The dismiss
 * listener runs from onDismiss whenever the dialog goes away, including after the close button.
 */
package com.talbera.app.dialog

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.talbera.app.R
import com.talbera.app.databinding.AppDialogAdImageBinding
import com.talbera.bizlibrary.dialog.BaseDialog2
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener

class PicAdDialog(
    private val picUrl: String
) : BaseDialog2<AppDialogAdImageBinding>() {

    private var closeDialogCallback: (Boolean) -> Unit = {}
    private var clickPicCallback: (Boolean) -> Unit = {}
    private var dismissListener: () -> Unit = {}

    override fun onViewCreated(
        view: View, savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        with(binding) {
            // 加载图片
            val options = RequestOptions().error(
                R.mipmap.basic_ic_image_lose
            )
            // Width is kept at the original size while the height is given as the screen height in
            // pixels, so Glide sizes the request against the screen height.
            val height = resources.displayMetrics.heightPixels
            Glide.with(this@PicAdDialog)
                .load(picUrl)
                .apply(options)
                .override(Target.SIZE_ORIGINAL, height)
                .into(ivAdPic)

            // 点击今天不再显示
            rlCbToday.setOnClickListener {
                // Tapping anywhere in the row flips the checkbox, so the user does not have to hit
                // the box itself.
                cbToday.isChecked = cbToday.isChecked.not()
            }

            // 点击关闭按钮
            ivClose.setOnClickListener {
                // Dismiss runs before the callback, which gets the checkbox state as it was at the
                // tap.
                dismiss()
                closeDialogCallback(cbToday.isChecked)
            }
            ivAdPic.setOnFilterFastClickListener {
                // A picture tap does not dismiss the dialog, so the caller decides whether to
                // close it.
                clickPicCallback(cbToday.isChecked)
            }
        }
    }

    fun setCloseDialogCallback(closeDialogCallback: (todayNoReminder: Boolean) -> Unit) {
        this.closeDialogCallback = closeDialogCallback
    }

    fun setClickPicCallback(clickPicCallback: (todayNoReminder: Boolean) -> Unit) {
        this.clickPicCallback = clickPicCallback
    }

    fun setDismissListener(dismissListener: () -> Unit) {
        this.dismissListener = dismissListener
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        dismissListener()
    }
}
