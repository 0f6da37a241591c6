/*
 * Renders one preinstall group card with its name, app count, app icon list, a "more" popup menu
 * and a copy-link button. Each onUpdateViews call builds a new PreInstallGroupAppAdapter and a new
 * PopupWindow, so every listener closes over the model bound in that call. The popup's manage
 * entry opens the group management page, while rename and delete are handed to ItemCallback. The
 * copied link combines AppBuildConfig.WEB_HOST, the group code and the proCode given at
 * construction.
 */
package com.talbera.message.adapter

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import androidx.viewbinding.ViewBinding
import com.talbera.basic.AppBuildConfig
import com.talbera.basic.global.GlobalJumpUtil
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.libutil.commonutil.DpToPxUtil
import com.talbera.libutil.uiutil.widget.ToastHelper
import com.talbera.message.R
import com.talbera.message.bean.PreInstallGroupBean
import com.talbera.message.bean.PreinstallAppIcon
import com.talbera.message.databinding.ItemPreinstallListLayoutBinding

/**
 * 预装分组列表
 */
class PreInstallGroupItem(
    private val proCode: String,
    private val callback: ItemCallback
) : AdapterItem2<PreInstallGroupBean>
{

    private lateinit var binding: ItemPreinstallListLayoutBinding
    /**
     * This is replaced on every onUpdateViews with an adapter for the newly bound group.
     */
    private var adapter: PreInstallGroupAppAdapter? = null
    override fun createBinding(inflater: LayoutInflater, parent: ViewGroup): ViewBinding
    {
        binding = ItemPreinstallListLayoutBinding
            .inflate(inflater, parent, false)
        return binding
    }

    override fun getRootView(): View = binding.root

    override fun initItemViews(root: View)
    { }

    override fun onSetViews()
    { }

    override fun onUpdateViews(model: PreInstallGroupBean?, position: Int)
    {
        if (model == null)
        {
            return
        }
        val viewBinding = binding
        viewBinding.tvTitle.text = model.preinstallGroupName
        // The count is the size of preinstallAppList, so the extra leading entry created below is
        // not included.
        viewBinding.appInfo.text = "（应用：${model.preinstallAppList.size}）"
        // An entry with type set to 1 seeds the adapter and comes before the group's apps, which
        // addAll appends afterward. The adapter also receives the row binding and the model.
        val item = PreinstallAppIcon("0","","","","","")
        item.type = 1
        adapter = PreInstallGroupAppAdapter(mutableListOf(
            item
        ), viewBinding, model)
        viewBinding.recyclerView.adapter = adapter
        adapter?.addAll(model.preinstallAppList)

        val moreLayout = LayoutInflater.from(viewBinding.root.context)
            .inflate(R.layout.opt_popuwindow_preinstall_more_layout, null)
        // The final true makes the popup focusable, so it takes key input such as Back while it is
        // shown.
        val pop = PopupWindow(moreLayout,ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,true)
        viewBinding.tvMore.setOnFilterFastClickListener {
            // The popup is anchored below tvMore and shifted left by 36 dp, converted to pixels
            // for this context.
            pop.showAsDropDown(viewBinding.tvMore, DpToPxUtil.dip2px(viewBinding.root.context, -36f), 0)
        }
        moreLayout.findViewById<View>(R.id.tv_app_manage).setOnFilterFastClickListener {
            // The group id is passed as a string. Each menu action dismisses the popup after it
            // runs.
            GlobalJumpUtil.launchPreInstallListManagePage(
                viewBinding.root.context,
                model.preinstallGroupId.toString(),
                model.preinstallGroupName
            )
            pop.dismiss()
        }
        moreLayout.findViewById<View>(R.id.tv_re_name).setOnFilterFastClickListener {
            callback.onRename(model)
            pop.dismiss()
        }
        moreLayout.findViewById<View>(R.id.tv_delete).setOnFilterFastClickListener {
            callback.onDelete(model)
            pop.dismiss()
        }
        viewBinding.tvCopyUrl.setOnClickListener {
            // The share URL adds the group code as preCode and the constructor's proCode as code
            // to the register page path on the web host.
            val url =
                AppBuildConfig.WEB_HOST + "/appview/h5_shell/#/pages/promotion/register?" +
                        "preCode=${model.preinstallGroupCode}&code=$proCode"
            // The safe cast leaves cm null if the service is not a ClipboardManager, in which case
            // setPrimaryClip is skipped and nothing is copied.
            val cm = viewBinding.root.context.getSystemService(Context.CLIPBOARD_SERVICE)
                    as? ClipboardManager
            // 创建一个剪贴数据集，包含一个普通文本数据条目（需要复制的数据）
            val clipData = ClipData.newPlainText("label", url)
            // 把数据集设置（复制）到剪贴板
            cm?.setPrimaryClip(clipData)
            ToastHelper.show("复制分享链接成功！")
        }
    }

    interface ItemCallback
    {
        fun onRename(model: PreInstallGroupBean)
        fun onDelete(model: PreInstallGroupBean)
    }
}
