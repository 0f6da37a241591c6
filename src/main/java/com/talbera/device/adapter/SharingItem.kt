/*
 * Shows one SharingInfoBean as a row in a sharing list, and hides different sections of the row
 * depending on the itemType given when it is constructed. The adapter calls createBinding first.
 * It stores the binding that getRootView and onUpdateViews later read, so it must run before
 * either of them. onUpdateViews fills in the icon, names, codes and accounts, and two
 * remaining-time texts measured against GlobalData.severTime. It then asks ItemCallback whether
 * selection mode is on and sends row taps either to a selection toggle or to a plain click.
 * Tapping the sharing-code section copies the code shown on screen to the clipboard.
 */
package com.talbera.device.adapter

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import com.bumptech.glide.Glide
import com.talbera.basic.DateUtil
import com.talbera.basic.R
import com.talbera.basic.bean.SharingInfoBean
import com.talbera.basic.global.GlobalData
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.device.databinding.DeviceItemSharingBinding
import com.talbera.libutil.commonutil.Clog
import com.talbera.libutil.listener.OnNotDoubleClickListener
import com.talbera.libutil.uiutil.widget.ToastHelper

/**
 * itemType only decides which sections onUpdateViews hides. Any value other than 1, 2 or 3 matches
 * no branch, so every section stays as the layout defines it.
 */
class SharingItem(
    private val itemType: Int,  //1:我向别人分享，2:别人向我分享,3:分享记录
    private val itemCallback: ItemCallback
) : AdapterItem2<SharingInfoBean> {

    /**
     * The binding is lateinit, so reading it before createBinding has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var binding: DeviceItemSharingBinding

    override fun createBinding(inflater: LayoutInflater, parent: ViewGroup): ViewBinding {
        binding = DeviceItemSharingBinding.inflate(inflater, parent, false)
        return binding
    }

    override fun getRootView(): View {
        return binding.root
    }

    override fun initItemViews(root: View) {}

    override fun onSetViews() {}

    /**
     * A null model returns at once and leaves the views showing whatever was bound last.
     */
    override fun onUpdateViews(model: SharingInfoBean?, position: Int) {
        if (model == null) {
            return
        }
        Glide.with(binding.ivInstanceIcon.context)
            .load(model.spuIcon)
            .into(binding.ivInstanceIcon)
        binding.tvInstanceName.text = model.instanceName
        binding.tvInstanceCode.text = model.instanceCode
        binding.tvSharingCode.text = model.shareCode
        // The remaining time is expTime minus GlobalData.severTime, so expTime 5000 and severTime
        // 2000 pass 3000 to getIntervalTimes. A past expTime passes a negative value, unchanged.
        binding.tvInstanceLeftTime.text = DateUtil.getIntervalTimes(
            binding.root.context,
            model.expTime - GlobalData.severTime
        )
        binding.tvToAccount.text = model.shareToAcc
        binding.tvFromAccount.text = model.shareFromAcc
        // shareEndTime is used twice: formatted as a date here, and as the end point of the
        // remaining-time difference just below.
        binding.tvSharingEndTime.text =
            DateUtil.timeToFormat(model.shareEndTime, "yyyy.MM.dd HH:mm")
        binding.tvSharingLeftTime.text = DateUtil.getIntervalTimes(
            binding.root.context,
            model.shareEndTime - GlobalData.severTime
        )
        Clog.d("SharingItem", "model.shareEndTime:${model.shareEndTime}")
        // Each type hides a different set of sections; type 1, for example, hides the sharing
        // code, the source account and the end date.
        when (itemType) {
            1 -> {
                binding.rlSharingCode.visibility = View.GONE
                binding.rlFromAccount.visibility = View.GONE
                binding.rlSharingEndTime.visibility = View.GONE
            }
            2 -> {
                binding.rlSharingCode.visibility = View.GONE
                binding.rlInstanceLeftTime.visibility = View.GONE
                binding.rlToAccount.visibility = View.GONE
                binding.rlSharingEndTime.visibility = View.GONE
            }
            3 -> {
                binding.rlToAccount.visibility = View.GONE
                binding.rlInstanceLeftTime.visibility = View.GONE
                binding.rlFromAccount.visibility = View.GONE
                binding.rlFromAccount.visibility = View.GONE
                binding.rlSharingLeftTime.visibility = View.GONE
            }
        }
        // The checkbox state is worked out again from getSelectedItems on every bind and matched
        // by instanceId. The tick therefore follows the callback's list, not the reused view, and
        // beans that share an instanceId show as checked together.
        if (itemCallback.isSelectMode()) {
            binding.cbSelect.visibility = View.VISIBLE
            binding.cbSelect.isChecked = itemCallback.getSelectedItems().any { itemBean ->
                itemBean.instanceId == model.instanceId
            }
        } else {
            binding.cbSelect.visibility = View.GONE
        }
        // Both listeners are set again on every bind so that they capture this bind's model and
        // binding.
        binding.rlSharingCode.setOnClickListener {
            copySharingCode(binding, it)
        }
        binding.llItem.setOnClickListener(object : OnNotDoubleClickListener() {
            override fun onNotDoubleClick(view: View) {
                // isSelectMode is checked again at tap time, so a change of mode applies to taps
                // even before the row is bound again.
                if (itemCallback.isSelectMode()) {
                    // The box is flipped first, and its new state is what gets reported. The
                    // callback is expected to keep the list that getSelectedItems returns on later
                    // binds.
                    binding.cbSelect.isChecked = !binding.cbSelect.isChecked
                    itemCallback.onItemSelectChanged(model, binding.cbSelect.isChecked)
                } else {
                    itemCallback.onItemClick(model)
                }
            }
        })
    }

    private fun copySharingCode(binding: DeviceItemSharingBinding, it: View) {
        // The text copied is what tvSharingCode currently shows, not a fresh read of
        // model.shareCode. The toast string comes from the basic module's resources.
        val clipData = ClipData.newPlainText("text", binding.tvSharingCode.text.toString())
        (binding.root.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(clipData)
        ToastHelper.show(binding.root.context.getString(R.string.basic_copy_success))
    }

    fun getItemCallback(): ItemCallback {
        return itemCallback
    }

    /**
     * The host supplies this callback; it holds the selection mode and the selected list, and
     * handles clicks.
     */
    interface ItemCallback {
        fun isSelectMode(): Boolean

        fun onItemSelectChanged(model: SharingInfoBean, isSelect: Boolean)

        fun getSelectedItems(): List<SharingInfoBean>

        fun onItemClick(model: SharingInfoBean)
    }
}
