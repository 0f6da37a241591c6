/*
 * Renders one activity message row and forwards taps to the message's link URL. initItemViews
 * installs a single click listener on clItem once, and that listener reads the model field when
 * the tap happens. Because of this, onUpdateViews only has to store the latest model and switch
 * whether clItem is clickable. A tap does nothing when the stored model, its data or its
 * picUrlLink is missing or blank.
 */
package com.talbera.message.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import com.bumptech.glide.Glide
import com.talbera.basic.DateUtil
import com.talbera.bizlibrary.R
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.libutil.commonutil.Clog
import com.talbera.message.bean.MessageItemBean
import com.talbera.message.databinding.ItemActivityMessageListLayoutBinding

class MessageActivityItem(private val callback: ItemCallback) : AdapterItem2<MessageItemBean> {

    private lateinit var binding: ItemActivityMessageListLayoutBinding
    /**
     * Written by onUpdateViews, including when the model is null, and read at tap time by the
     * listener set up in initItemViews.
     */
    private var model: MessageItemBean? = null

    override fun createBinding(inflater: LayoutInflater, parent: ViewGroup): ViewBinding {
        binding = ItemActivityMessageListLayoutBinding.inflate(inflater, parent, false)
        return binding
    }

    override fun getRootView(): View {
        return binding.root
    }

    override fun initItemViews(root: View) {
        for (view in listOf(
            binding.ivIcon,
            binding.ivPicture,
            binding.tvTitle,
            binding.tvContent,
            binding.tvPushTime,
            binding.tvNewBadge
        )) {
            // The child views give up clicks and focus so that touches fall through to clItem.
            view.isClickable = false
            view.isFocusable = false
        }
        binding.clItem.setOnFilterFastClickListener {
            model?.data
                ?.picUrlLink
                ?.takeIf { it.isNotBlank() }
                ?.let { callback.onUrlClick(it) }

        }
    }

    override fun onSetViews() {
    }

    override fun onUpdateViews(model: MessageItemBean?, position: Int) {
        // This is assigned before the null check, so a null update also clears the link that the
        // listener would open.
        this.model = model
        if (model == null) {
            return
        }
        val data = model.data
        val tvTitle = data?.msgTitle
        val readFlag = data?.readFlag
        Clog.d("MessageActivityItem", "tvTitle:$tvTitle readFlag:$readFlag id:${data?.id}")
        binding.tvTitle.text = data?.msgTitle
        binding.tvContent.text = data?.msgContent
        // A missing createTime falls back to 0L before it is formatted as hours and minutes.
        binding.tvPushTime.text = DateUtil.timeToFormat(
            data?.createTime ?: 0L,
            "HH:mm"
        )
        // Only a readFlag of exactly "0" shows the badge; a null data object or any other string
        // hides it.
        binding.tvNewBadge.visibility = if (data?.readFlag == "0") View.VISIBLE else View.GONE

        // isNullOrBlank on the nullable chain treats a missing data object the same as a blank
        // picUrl, which hides the picture.
        if (data?.picUrl.isNullOrBlank()) {
            binding.ivPicture.visibility = View.GONE
        } else {
            binding.ivPicture.visibility = View.VISIBLE
            Glide.with(binding.root.context)
                .load(data?.picUrl)
                .centerCrop()
                .error(R.mipmap.base_ic_status_abnormal)
                .into(binding.ivPicture)
        }

        // This uses the same blank test as the listener, so clItem is clickable only when a tap
        // would reach onUrlClick.
        val hasUrl = !data?.picUrlLink.isNullOrBlank()
        binding.clItem.isClickable = hasUrl
        binding.clItem.isFocusable = hasUrl
    }

    interface ItemCallback {
        fun onUrlClick(url: String)
    }
}
