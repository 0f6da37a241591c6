/*
 * Binds one discover entry to a list row through AdapterItem2: createBinding inflates the layout
 * into a lateinit field, so it must run before getRootView or onUpdateViews touch the binding.
 * onUpdateViews fills the title, introduction, rounded banner and a start-to-end date range, then
 * routes row taps to the ItemCallback given at construction.
 */
package com.talbera.message.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import com.talbera.basic.DateUtil
import com.talbera.basic.R
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.bizlibrary.utils.image.ImageLoader
import com.talbera.message.bean.DiscoverBean
import com.talbera.message.databinding.MessageItemDiscoverBinding
import com.luck.picture.lib.utils.DoubleUtils

class DiscoverItem(private val itemCallback: ItemCallback) :
    AdapterItem2<DiscoverBean> {

    private lateinit var binding: MessageItemDiscoverBinding

    override fun createBinding(inflater: LayoutInflater, parent: ViewGroup): ViewBinding {
        binding = MessageItemDiscoverBinding
            .inflate(inflater, parent, false)
        return binding
    }

    override fun getRootView(): View {
        return binding.root
    }

    override fun initItemViews(root: View) {
    }

    override fun onUpdateViews(model: DiscoverBean?, position: Int) {
        // A null model returns early and leaves the views showing whatever the row was last bound
        // to.
        if (model == null) return
        binding.tvTitle.text = model.title
        binding.tvDescribe.text = model.introduce
        ImageLoader.loadRoundedDp(
            binding.sdvPicture,
            model.bannerUrl,
            16f,
            R.mipmap.basic_ic_status_no_preview,
            R.mipmap.basic_ic_status_no_preview
        )
        // Both timestamps use the yyyy.MM.dd pattern and are joined by a single hyphen, giving two
        // dotted dates in one text view.
        binding.tvTime.text = "${DateUtil.timeToFormat(model.startTime, "yyyy.MM.dd")}-" +
                "${DateUtil.timeToFormat(model.endTime, "yyyy.MM.dd")}"

        // The listener is set again on each update and replaces the old one, so a recycled row
        // reports the model it was last bound to; rapid repeat taps are dropped by
        // isFastDoubleClick before the callback runs.
        binding.clItem.setOnClickListener {
            if (DoubleUtils.isFastDoubleClick()) {
                return@setOnClickListener
            }
            itemCallback.onDiscoverClick(model)
        }
    }

    override fun onSetViews() {
    }

    interface ItemCallback {

        fun onDiscoverClick(model: DiscoverBean)
    }
}
