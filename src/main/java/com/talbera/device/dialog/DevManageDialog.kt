/*
 * Shows one cloud phone's short name, code and time left above a grid of nine manage functions.
 * Each tile is a PadManageItem built for the same phone and callback. A tap dismisses the panel,
 * then passes the phone to the BaseManageFunc that funcOf picks from the tile's code; every
 * function gets this dialog's listener. The codes in functions() and funcOf must match. A code
 * funcOf doesn't list falls into its sharing branch.
 */
package com.talbera.device.dialog

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import com.talbera.basic.bean.InstanceBean
import com.talbera.basic.helper.InsDataHelper
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.bizlibrary.adapter.BaseRvAdapter2
import com.talbera.bizlibrary.dialog.BaseDialog2
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.device.R
import com.talbera.device.adapter.PadManageItem
import com.talbera.device.bean.InsFunctionBean
import com.talbera.device.databinding.DeviceDialogDevManageBinding
import com.talbera.device.listener.PadManageListener
import com.talbera.device.manage.BaseManageFunc
import com.talbera.device.manage.FuncClearGallery
import com.talbera.device.manage.FuncModifyName
import com.talbera.device.manage.FuncNewParams
import com.talbera.device.manage.FuncProxyIp
import com.talbera.device.manage.FuncReboot
import com.talbera.device.manage.FuncRecovery
import com.talbera.device.manage.FuncReplace
import com.talbera.device.manage.FuncSharing
import com.talbera.device.manage.FuncSharingDetails
import com.talbera.device.manage.FuncUpload

/**
 * The manage panel of one cloud phone, opened from its manage entry: which phone, its time left,
 * and a grid of functions; a tap closes the panel and runs the function's Func* on the phone.
 */
class DevManageDialog(private val instance: InstanceBean, private val listener: PadManageListener) :
    BaseDialog2<DeviceDialogDevManageBinding>() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.tvInstanceName.text = InsDataHelper.getShortPadName(instance)
        binding.tvInstanceCode.text = instance.instanceCode
        binding.tvLeftTime.text = InsDataHelper.getInstanceLeftTimeStr(requireContext(), "", instance)
        binding.ivClose.setOnFilterFastClickListener { dismiss() }
        val callback = object : PadManageItem.ItemCallback {
            override fun onFunctionSelected(functionCode: String) {
                // Dismissed first, so the panel is gone before the chosen function starts its own
                // dialog or request.
                dismiss()
                funcOf(functionCode).handleInstance(instance)
            }
        }
        // Four columns: the nine tiles fill two rows and put one tile on a third.
        binding.rvFunction.layoutManager = GridLayoutManager(requireContext(), 4)
        binding.rvFunction.adapter = object : BaseRvAdapter2<InsFunctionBean>(functions()) {
            override fun onCreateItem(viewType: Int): AdapterItem2<InsFunctionBean> = PadManageItem(instance, callback)
        }
    }

    /**
     * Each pair is a function code and its label. Every tile gets the same enabled and disabled
     * icon pair.
     */
    private fun functions() = listOf(
        "type_rename" to R.string.manage_rename, "type_reboot" to R.string.manage_reboot, "type_reset" to R.string.manage_reset,
        "type_clear" to R.string.manage_clear, "type_newPhone" to R.string.manage_new_phone, "type_replace" to R.string.manage_replace,
        "type_upload" to R.string.manage_upload, "type_proxy_ip" to R.string.manage_proxy_ip, "type_sharing" to R.string.manage_sharing
    ).map { InsFunctionBean(it.first, getString(it.second), R.drawable.manage_ic_function, R.drawable.manage_ic_function_disable) }.toMutableList()

    /**
     * type_sharing and any unlisted code reach else. A phone with both share statuses at 0 opens
     * FuncSharing; otherwise it opens FuncSharingDetails (for example, insShareStatus 1 gives the
     * details).
     */
    private fun funcOf(code: String): BaseManageFunc = when (code) {
        "type_rename" -> FuncModifyName(listener)
        "type_reboot" -> FuncReboot(listener)
        "type_reset" -> FuncRecovery(listener)
        "type_clear" -> FuncClearGallery(listener)
        "type_newPhone" -> FuncNewParams(listener)
        "type_replace" -> FuncReplace(listener)
        "type_upload" -> FuncUpload(listener)
        "type_proxy_ip" -> FuncProxyIp(listener)
        else -> if (instance.insShareStatus == 0 && instance.insShareCodeStatus == 0) FuncSharing(listener) else FuncSharingDetails(listener)
    }

    companion object {
        fun create(instance: InstanceBean, listener: PadManageListener) = DevManageDialog(instance, listener)
    }
}
