/*
 * Renders one cell of a function grid for a single instance, deciding from that instance's share
 * status, marks and remaining time whether the function is enabled. The same isFunctionEnabled
 * rule picks the icon and text colour and also gates the tap. A disabled cell therefore shows the
 * forbidden icon and ignores taps.
 */
package com.talbera.device.adapter

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import com.talbera.basic.bean.InstanceBean
import com.talbera.bizlibrary.R
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.device.bean.InsFunctionBean
import com.talbera.device.databinding.DeviceItemManageGridBinding

/**
 * instanceBean is fixed at construction, so every cell this item binds is judged against the same
 * instance.
 */
class PadManageItem(
    private val instanceBean: InstanceBean,
    private val callback: ItemCallback
) : AdapterItem2<InsFunctionBean> {

    private lateinit var binding : DeviceItemManageGridBinding

    override fun createBinding(inflater: LayoutInflater, parent: ViewGroup): ViewBinding {
        binding = DeviceItemManageGridBinding.inflate(inflater, parent, false)
        return binding
    }

    override fun getRootView(): View {
        return binding.root
    }

    override fun initItemViews(root: View) {
    }

    override fun onSetViews() {
    }

    override fun onUpdateViews(model: InsFunctionBean?, position: Int) {
        if (model == null) {
            return
        }
        if (isFunctionEnabled(model.functionCode)) {
            binding.ivFunctionIcon.setImageResource(model.iconValid)
            binding.tvFunctionName.setTextColor(binding.tvFunctionName.context.resources.getColor(R.color.base_color_666666))
        } else {
            binding.ivFunctionIcon.setImageResource(model.iconForbidden)
            binding.tvFunctionName.setTextColor(binding.tvFunctionName.context.resources.getColor(R.color.base_color_999999))
        }
        binding.tvFunctionName.text = model.functionName
        binding.root.setOnFilterFastClickListener {
            // The check runs again at tap time, so a disabled cell never reaches
            // onFunctionSelected.
            if (isFunctionEnabled(model.functionCode)) {
                callback.onFunctionSelected(model.functionCode)
            }
        }
    }

    /**
     * Rules are tried from top to bottom and the first match wins. Example: with no marks and
     * leftTimeSeconds 1800, "type_sharing" is disabled by the under-one-hour rule while
     * "type_reboot" stays enabled. With offlineMark 1, "type_reboot" is disabled by the second
     * rule before the time is checked.
     */
    private fun isFunctionEnabled(functionCode: String): Boolean {
        return when {
            2 == instanceBean.insShareStatus && (TextUtils.equals(functionCode, "type_rename")
                    || TextUtils.equals(functionCode, "type_reset") || TextUtils.equals(functionCode, "type_replace")) -> {
                false
            }
            (instanceBean.maintainMark == 1 || instanceBean.offlineMark == 1 || instanceBean.disableMark == 1)
                    && (TextUtils.equals(functionCode, "type_reset") || TextUtils.equals(functionCode, "type_clear")
                    || TextUtils.equals(functionCode, "type_upload") || TextUtils.equals(functionCode, "type_reboot")
                    || TextUtils.equals(functionCode, "type_newPhone")) -> {
                false
            }
            instanceBean.disableMark == 1 && (TextUtils.equals(functionCode, "type_replace")
                    || TextUtils.equals(functionCode, "type_proxy_ip")) -> {
                false
            }
            // With under 3600 seconds left, only sharing is disabled; every code not caught by an
            // earlier rule stays enabled.
            instanceBean.leftTimeSeconds < 60 * 60 -> {
                !TextUtils.equals(functionCode, "type_sharing")
            }
            else -> true
        }
    }

    interface ItemCallback {
        fun onFunctionSelected(functionCode: String)
    }

}
