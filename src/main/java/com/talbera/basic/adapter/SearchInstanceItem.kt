/*
 * Binds one instance row in a selectable list: name, icon loaded with Glide, remaining-time and
 * sharing labels, a status tag, and a checkbox. The checkbox state comes from the model, or from
 * the callback in single-choice mode. createBinding must run first, because every other method
 * reads the lateinit binding. A tap toggles the checkbox and model.select and reports the new
 * running total to ItemCallback, which holds the selection count and the single selected id. In
 * multiple-choice mode, a tap that would pass limitCount shows a toast instead.
 */
package com.talbera.basic.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.viewbinding.ViewBinding
import com.bumptech.glide.Glide
import com.talbera.basic.R
import com.talbera.basic.bean.InstanceBean
import com.talbera.basic.helper.InsDataHelper
import com.talbera.basic.databinding.BasicItemInstanceSelectBinding
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.libutil.uiutil.widget.ToastHelper

class SearchInstanceItem(
    private val type: String,
    private val limitCount: Int,
    private var functionType: String = "",
    private var itemCallback: ItemCallback
) : AdapterItem2<InstanceBean> {

    /**
     * Both properties are read fresh on each bind or tap rather than cached by the row.
     */
    interface ItemCallback {

        val singleSelectInstanceId: Long

        val selectCount: Int

        fun onSelectInstanceId(selectCountTotal: Int, instanceId: Long)

        fun onExceedLimit()
    }

    private lateinit var binding: BasicItemInstanceSelectBinding

    /**
     * Shows at most one status tag, with disabled taking priority over maintenance and maintenance
     * over offline; each flag counts only when it equals 1.
     */
    private fun setFiltrateInsStatus(model: InstanceBean) {
        val isDisable = 1 == model.disableMark
        val isMaintain = 1 == model.maintainMark
        val isOffline = 1 == model.offlineMark
        if (isDisable) {
            binding.tvInsStatus.visibility = View.VISIBLE
            binding.tvInsStatus.setText(R.string.basic_banned)
        } else if (isMaintain) {
            binding.tvInsStatus.visibility = View.VISIBLE
            binding.tvInsStatus.setText(R.string.basic_fix)
        } else if (isOffline) {
            binding.tvInsStatus.visibility = View.VISIBLE
            binding.tvInsStatus.setText(R.string.basic_offline)
        } else {
            binding.tvInsStatus.visibility = View.GONE
        }
    }

    override fun createBinding(inflater: LayoutInflater, parent: ViewGroup): ViewBinding {
        binding = BasicItemInstanceSelectBinding.inflate(inflater, parent, false)
        return binding;
    }

    override fun getRootView(): View {
        return binding.root
    }

    override fun initItemViews(root: View) {

    }

    override fun onSetViews() {

    }

    override fun onUpdateViews(model: InstanceBean?, position: Int) {
        if (model == null) {
            return
        }

        binding.tvInstanceName.text = model.instanceName
        Glide.with(binding.root)
            .load(model.spuIcon)
            .error(R.mipmap.basic_ic_image_lose)
            .into(binding.ivInstanceIcon)

        // A non-positive leftTimeSeconds skips formatting. An empty string from either path shows
        // the row as expired in the warning color.
        val leftTime = if (model.leftTimeSeconds <= 0) "" else InsDataHelper.getInstanceLeftTimeStr(binding.root.context, "", model)
        if (leftTime.isEmpty()) {
            binding.tvInstanceLeftTime.visibility = View.VISIBLE
            binding.tvInstanceLeftTime.setText(R.string.basic_expired)
            binding.tvInstanceLeftTime.setTextColor(
                ContextCompat.getColor(binding.root.context, R.color.basic_warn_color))
        } else {
            if (2 == model.insShareStatus) { // 被分享实例会有倒计时
                // For these rows the remaining time appears only in the sharing row set below.
                binding.tvInstanceLeftTime.visibility = View.GONE
            } else {
                binding.tvInstanceLeftTime.visibility = View.VISIBLE
            }
            binding.tvInstanceLeftTime.setTextColor(
                ContextCompat.getColor(binding.root.context, com.talbera.bizlibrary.R.color.base_color_999999))
        }

        // The text is replaced only when there is a time; otherwise the expired string set above
        // stays.
        if (leftTime.isNotEmpty()) binding.tvInstanceLeftTime.text = binding.root.resources.getString(R.string.basic_left) + leftTime

        // Statuses 1 and 2 differ only in their icon; both show the same left-time string after
        // the sharing prefix. Any other value hides both sharing views.
        when (model.insShareStatus) {
            1 -> { // 自己分享的实例
                binding.ivSharingStatus.visibility = View.VISIBLE
                binding.ivSharingStatus.setImageResource(R.mipmap.basic_ic_sharing)
                binding.tvSharingLeftTime.text =
                    binding.root.resources.getString(R.string.basic_sharing_left) + InsDataHelper.getInstanceLeftTimeStr(binding.root.context, "", model)
                binding.tvSharingLeftTime.visibility = View.VISIBLE
            }
            2 -> { // 被分享的实例
                binding.ivSharingStatus.visibility = View.VISIBLE
                binding.ivSharingStatus.setImageResource(R.mipmap.basic_ic_sharing_be)
                binding.tvSharingLeftTime.text =
                    binding.root.resources.getString(R.string.basic_sharing_left) + InsDataHelper.getInstanceLeftTimeStr(binding.root.context, "", model)
                binding.tvSharingLeftTime.visibility = View.VISIBLE
            }
            else -> {
                binding.ivSharingStatus.visibility = View.GONE
                binding.tvSharingLeftTime.visibility = View.GONE
            }
        }

        setFiltrateInsStatus(model)

        // In single mode the checkbox comes from the callback's selected id, and model.select is
        // overwritten to match. After rebinding, only the row with that id is checked. In multiple
        // mode, the model's own flag drives the checkbox.
        if (type == "choice_single") {
            when {
                itemCallback.singleSelectInstanceId == model.instanceId -> {
                    binding.cbSelect.isChecked = true
                    model.select = true
                }
                else -> {
                    binding.cbSelect.isChecked = false
                    model.select = false
                }
            }
        } else {
            binding.cbSelect.isChecked = model.select
        }

        binding.root.setOnClickListener {
            // The count is read at tap time, so the limit check uses the host's current total. For
            // example, with limitCount 3 and selectCount 3, a fourth tick is blocked with a toast;
            // single mode never checks the limit.
            val selectCount = itemCallback.selectCount
            if (!binding.cbSelect.isChecked) {
                if (type == "choice_multiple"
                    && selectCount >= limitCount
                ) {
                    val format = binding.root.resources.getString(R.string.basic_selected_maximum_count)
                    ToastHelper.show(String.format(format, limitCount))
                } else {
                    model.select = true
                    binding.cbSelect.isChecked = true
                    // Single mode always reports a total of 1, whatever was selected before;
                    // multiple mode reports selectCount + 1.
                    itemCallback.onSelectInstanceId(
                        if (type == "choice_single") 1 else selectCount + 1,
                        model.instanceId
                    )
                }
            } else {
                model.select = false
                binding.cbSelect.isChecked = false
                // Unchecking reports id 0 as the selection, with a total of 0 in single mode or
                // one less in multiple mode, for example 3 becoming 2.
                itemCallback.onSelectInstanceId(
                    if (type == "choice_single") 0 else selectCount - 1,
                    0
                )
            }
        }
    }
}
