/*
 * Loads upload records through UploadHistoryViewModel and renders them with show(). show() also
 * hides the clear-all button and shows the empty page once no records remain. A row's delete
 * passes the record id and the row position to the view model. The deleted event returns that
 * position, and the row is removed locally instead of reloading the list.
 */
package com.talbera.device.activity

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.talbera.bizlibrary.activity.BaseTitleActivity
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.bizlibrary.adapter.BaseRvAdapter2
import com.talbera.bizlibrary.dialog.CommonDialog
import com.talbera.bizlibrary.utils.EventObserver
import com.talbera.device.R
import com.talbera.device.adapter.UploadHistoryItem
import com.talbera.device.bean.UploadHistoryBean
import com.talbera.device.databinding.DeviceActivityUploadHistoryBinding
import com.talbera.device.viewmodel.UploadHistoryViewModel
import com.talbera.libutil.uiutil.widget.ToastHelper

/** The files that arrived on the user's phones; a record's delete button drops it, the title's button clears all. */
class UploadHistoryActivity : BaseTitleActivity(), UploadHistoryItem.ItemCallback {
    private lateinit var binding: DeviceActivityUploadHistoryBinding
    /**
     * Built without a factory, unlike the transfer screens.
     */
    private val viewModel by lazy { ViewModelProvider(this)[UploadHistoryViewModel::class.java] }
    private val adapter = object : BaseRvAdapter2<UploadHistoryBean>(null) {
        override fun onCreateItem(viewType: Int): AdapterItem2<UploadHistoryBean> = UploadHistoryItem(this@UploadHistoryActivity)
    }

    override fun getContentLayout(): View = binding.root

    override fun onCreate(savedInstanceState: Bundle?) {
        // Inflated before super.onCreate because getContentLayout returns binding.root.
        binding = DeviceActivityUploadHistoryBinding.inflate(layoutInflater)
        super.onCreate(savedInstanceState)
        setTitleBar(R.string.upload_history)
        baseViewBinding.layoutToolbar.tvFunction.setText(R.string.upload_clear_all)
        binding.rvHistory.layoutManager = LinearLayoutManager(this)
        binding.rvHistory.adapter = adapter
        viewModel.history.observe(this, EventObserver { show(it) })
        viewModel.deleted.observe(this, EventObserver {
            // The event carries the position sent with delete. show() then sets the shortened list
            // again; deleting the only record hides clear-all and shows the no-history page.
            adapter.data.removeAt(it)
            show(adapter.data)
        })
        viewModel.error.observe(this, EventObserver { ToastHelper.show(it) })
        // The view model's loading flag drives the base class's loading view.
        viewModel.loadingLiveData.observe(this, EventObserver { if (it) startLoad() else endLoad() })
        viewModel.load()
    }

    private fun show(list: MutableList<UploadHistoryBean>) {
        adapter.setData(list)
        // Clear-all is offered only while there are records.
        baseViewBinding.layoutToolbar.tvFunction.visibility = if (list.isEmpty()) View.GONE else View.VISIBLE
        if (list.isEmpty()) loadEmpty(tipStr = getString(R.string.upload_no_history)) else loadSuccess()
    }

    /**
     * Called from UploadHistoryItem; the position goes along so the deleted event can name the
     * row.
     */
    override fun onRecordAction(fileRecordId: Long, position: Int) = viewModel.delete(fileRecordId, position)

    override fun clickFunction() {
        CommonDialog.create {
            title = getString(R.string.upload_clear_all)
            description = getString(R.string.upload_clear_all_tip)
            // clear() runs only after the user confirms.
            onConfirm = { viewModel.clear() }
        }.show(supportFragmentManager)
    }
}
