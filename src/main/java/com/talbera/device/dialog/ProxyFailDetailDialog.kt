/*
 * Pops up a dialog listing failure reasons passed in through its arguments and lets the user copy
 * the affected instance names. newInstance stores the list in the argument bundle, onCreate reads
 * it back into failList, and onViewCreated hands a copy to a ProxyFailAdapter, so failList is
 * filled before the list is shown. The copy action joins the instance names with commas, puts them
 * on the clipboard and closes the dialog.
 */
package com.talbera.device.dialog

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.talbera.basic.R
import com.talbera.bizlibrary.adapter.BaseRvAdapter2
import com.talbera.bizlibrary.dialog.BaseDialog2
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.device.bean.IFailReason
import com.talbera.device.databinding.DeviceDialogProxyFailDetailBinding
import com.talbera.libutil.uiutil.widget.ToastHelper

class ProxyFailDetailDialog : BaseDialog2<DeviceDialogProxyFailDetailBinding>() {
    private var failList: List<IFailReason> = mutableListOf()
    private var adapter: BaseRvAdapter2<IFailReason>? = null

    override fun onStart() {
        super.onStart()
        // The dialog cannot be dismissed by touching outside, and its width is 80% of the screen,
        // e.g. 1080 px gives 864 px.
        dialog?.let {
            it.setCanceledOnTouchOutside(false)
            it.window?.let { window ->
                val width = (resources.displayMetrics.widthPixels * 0.8).toInt()
                window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    private fun initView() {
        initAdapter()
        adapter?.setData(failList.toList())
        binding.tvCopy.setOnFilterFastClickListener {
            copyInstanceNames()
        }
    }

    private fun copyInstanceNames() {
        val instanceNames = if (failList.isNotEmpty()) {
            // Reasons with instance names vm1 and vm2 become "vm1,vm2"; an empty list yields null
            // so nothing is copied.
            failList.joinToString(",") { it.instanceName }
        } else {
            null
        }
        instanceNames?.let {
            // Without a context no copy or toast happens, yet the dialog still closes below.
            context?.let { ctx ->
                val clipboard = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("instanceNames", it)
                clipboard.setPrimaryClip(clip)
                ToastHelper.show(resources.getString(R.string.basic_copy_success))
            }
        }
        dismiss()
    }

    private fun initAdapter() {
        adapter = ProxyFailAdapter()
        binding.rvList.layoutManager = LinearLayoutManager(context)
        binding.rvList.adapter = adapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing argument, or one that is not a MutableList, leaves failList empty instead of
        // failing.
        val list: MutableList<IFailReason>? = arguments?.getSerializable(ARG_FAIL_LIST) as? MutableList<IFailReason>
        failList = list ?: mutableListOf()
    }

    companion object {
        private const val ARG_FAIL_LIST = "fail_list"

        fun newInstance(failList: List<IFailReason>): ProxyFailDetailDialog {
            return ProxyFailDetailDialog().apply {
                arguments = Bundle().apply {
                    // Wrapped in an ArrayList so the bundle holds a Serializable list whatever
                    // list type the caller passed.
                    putSerializable(ARG_FAIL_LIST, ArrayList(failList))
                }
            }
        }
    }
}
