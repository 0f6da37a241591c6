/*
 * Shows a forced message dialog with a title, body text and an optional picture described by a
 * JSON extra string. When the view is created, the text fields are filled, the extra string goes
 * through the companion parser into a ReminderMsgExtraInfo, and bindPicture shows or hides the
 * image and may attach a web link to it. The commit button dismisses the dialog first and then
 * runs the callback stored by setCloseCallback.
 */
package com.talbera.app.dialog

import android.os.Bundle
import android.view.View
import com.bumptech.glide.Glide
import com.talbera.app.R
import com.talbera.app.databinding.AppDialogForceMessageBinding
import com.talbera.basic.bean.ReminderMsgExtraInfo
import com.talbera.basic.global.GlobalJumpUtil
import com.talbera.bizlibrary.dialog.BaseDialog2
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.google.gson.Gson

class ForcePopMessageDialog(
    private val messageTitle: String,
    private val upgradeContent: String,
    private val extraInfo: String? = null
) : BaseDialog2<AppDialogForceMessageBinding>() {
    /**
     * Empty by default, so with no callback set the commit button only dismisses.
     */
    private var closeCallback: () -> Unit = {}

    private fun closeDialog() {
        dismiss()
        closeCallback()
    }

    private fun bindPicture(extra: ReminderMsgExtraInfo?) {
        // A blank address counts as no picture: for example a picUrl of "  " becomes null, so the
        // image is hidden and its click handling is removed.
        val picUrl = extra?.picUrl?.takeIf { it.isNotBlank() }
        if (picUrl == null) {
            binding.ivPicture.visibility = View.GONE
            binding.ivPicture.setOnClickListener(null)
            binding.ivPicture.isClickable = false
            return
        }

        binding.ivPicture.visibility = View.VISIBLE
        Glide.with(this)
            .load(picUrl)
            .centerCrop()
            .error(R.mipmap.base_ic_status_abnormal)
            .into(binding.ivPicture)

        // A picture may show without a link, and only a non-blank picUrlLink makes the image open
        // a web page, so each branch sets the click state itself.
        val picUrlLink = extra?.picUrlLink?.takeIf { it.isNotBlank() }
        if (picUrlLink == null) {
            binding.ivPicture.isClickable = false
            binding.ivPicture.setOnClickListener(null)
            return
        }

        binding.ivPicture.isClickable = true
        binding.ivPicture.setOnFilterFastClickListener {
            GlobalJumpUtil.launchWeb(
                requireContext(),
                getString(R.string.message_center_notify_label),
                picUrlLink,
                "ForcePopMessageDialog"
            )
        }
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        with(binding) {
            tvContent.text = upgradeContent
            title.text = messageTitle

            bindPicture(parseExtraInfo(extraInfo))

            btnCommit.setOnClickListener {
                closeDialog()
            }
        }
    }

    fun setCloseCallback(closeDialogCallback: () -> Unit) {
        closeCallback = closeDialogCallback
    }

    companion object {
        fun parseExtraInfo(extraInfo: String?): ReminderMsgExtraInfo? {
            // Null, empty or blank input returns null without calling Gson, and any exception
            // while parsing also returns null, so a bad extra string only hides the picture.
            if (extraInfo.isNullOrBlank()) {
                return null
            }
            return try {
                Gson().fromJson(extraInfo, ReminderMsgExtraInfo::class.java)
            } catch (e: Exception) {
                null
            }
        }
    }
}
