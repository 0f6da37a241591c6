/*
 * Binds one proxy task row: creation time, status text and colour, a bind or unbind tag, a
 * total/success/fail summary and a details link. The details link shows only when the fail count
 * parses to a positive number. Tapping it passes the task id to ItemCallback.
 */
package com.talbera.device.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.viewbinding.ViewBinding
import com.talbera.basic.DateUtil
import com.talbera.basic.R
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.device.bean.ProxyTaskBean
import com.talbera.device.databinding.DeviceItemProxyTaskBinding

class ProxyTaskItem(private val callback: ItemCallback) : AdapterItem2<ProxyTaskBean> {

    private lateinit var binding : DeviceItemProxyTaskBinding

    override fun createBinding(inflater: LayoutInflater, parent: ViewGroup): ViewBinding {
        binding = DeviceItemProxyTaskBinding.inflate(inflater, parent, false)
        return binding
    }

    override fun getRootView(): View {
        return binding.root
    }

    override fun initItemViews(root: View) {
    }

    override fun onSetViews() {
    }

    override fun onUpdateViews(model: ProxyTaskBean?, position: Int) {
        if (model == null) {
            return
        }
        val context = binding.root.context
        // createTime is formatted by DateUtil.timeToFormat with a fixed pattern. The status text
        // itself is taskStatusDesc as given.
        binding.tvTime.text = DateUtil.timeToFormat(model.createTime, "yyyy-MM-dd HH:mm:ss")
        binding.tvTaskStatus.text = model.taskStatusDesc
        // Status 0 is the only one that shows the progress bar. Statuses 1, 2 and 3 hide it and
        // differ only in text colour, and other values change neither the bar nor the colour.
        when(model.taskStatus){
            0 -> {
                binding.progressBar.visibility = View.VISIBLE
                binding.tvTaskStatus.setTextColor(ContextCompat.getColor(binding.root.context, com.talbera.bizlibrary.R.color.base_color_999999))
            }
            1 -> {
                binding.progressBar.visibility = View.GONE
                binding.tvTaskStatus.setTextColor(ContextCompat.getColor(binding.root.context, com.talbera.bizlibrary.R.color.base_color_999999))
            }
            2 -> {
                binding.progressBar.visibility = View.GONE
                binding.tvTaskStatus.setTextColor(ContextCompat.getColor(binding.root.context, R.color.basic_color_333333))
            }
            3 -> {
                binding.progressBar.visibility = View.GONE
                binding.tvTaskStatus.setTextColor(ContextCompat.getColor(binding.root.context, R.color.basic_warn_color))
            }
        }
        // Only "bind" and "unbind" set the tag's text and background; any other taskType leaves
        // the tag as it was.
        when(model.taskType){
            "unbind" -> {
                // 解绑
                binding.tvTaskType.text = context.getString(R.string.basic_unbind)
                binding.tvTaskType.setBackgroundResource(R.drawable.basic_bg_fc9b48_2)
            }
            "bind" -> {
                // 绑定
                binding.tvTaskType.text = context.getString(R.string.basic_bind)
                binding.tvTaskType.setBackgroundResource(R.drawable.basic_bg_3fc281_2)
            }
        }
        // fail is a string, and anything that is not a whole number, such as "" or "n/a", counts
        // as 0. Example: "3" gives 3 and shows the details link, while "0" or "" hides it. The
        // summary below still shows the raw fail string.
        val failCount = model.taskResult.fail.toIntOrNull() ?: 0
        binding.tvTaskResult.text = context.getString(R.string.basic_total) + model.taskResult.total + ", " +
                context.getString(R.string.basic_success) + model.taskResult.success + ", " +
                context.getString(R.string.basic_fail) + model.taskResult.fail
        if (failCount > 0) {
            binding.tvTaskDetails.visibility = View.VISIBLE
        } else {
            binding.tvTaskDetails.visibility = View.GONE
        }
        // The listener is set whether or not the link is visible, and the id comes from the model
        // of this bind.
        binding.tvTaskDetails.setOnFilterFastClickListener {
            callback.onProxyTaskSelected(model.proxyTaskId)
        }
    }

    interface ItemCallback {
        fun onProxyTaskSelected(proxyTaskId: Long)
    }

}
