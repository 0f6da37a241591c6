/*
 * Shows the user's transfer records one page at a time. The first load, pull-to-refresh and the
 * failure page's retry all request page 1, and load-more requests pageNo. The recordData observer
 * replaces or extends the rows, moves pageNo forward and closes the refresh layout's states.
 * recordError closes both states as failed and shows the failure page with the error.
 */
package com.talbera.device.activity

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.talbera.bizlibrary.activity.BaseTitleActivity
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.bizlibrary.adapter.BaseRvAdapter2
import com.talbera.bizlibrary.utils.EventObserver
import com.talbera.device.R
import com.talbera.device.adapter.TransferRecordItem
import com.talbera.device.bean.TransferHistoryBean
import com.talbera.device.databinding.DeviceActivityTransferRecordBinding
import com.talbera.device.viewmodel.DeviceViewModelFactory
import com.talbera.device.viewmodel.TransferDeviceViewModel

/** The user's past transfers, newest first, a page at a time. */
class TransferDeviceRecordActivity : BaseTitleActivity() {
    private lateinit var binding: DeviceActivityTransferRecordBinding
    /**
     * The next page for load-more to request, always one past the page last received; for example,
     * after page 2 arrives it becomes 3.
     */
    private var pageNo = 1
    private val adapter = object : BaseRvAdapter2<TransferHistoryBean>(null) {
        override fun onCreateItem(viewType: Int): AdapterItem2<TransferHistoryBean> = TransferRecordItem()
    }
    private val viewModel by lazy { ViewModelProvider(this, DeviceViewModelFactory(this))[TransferDeviceViewModel::class.java] }

    override fun getContentLayout(): View {
        binding = DeviceActivityTransferRecordBinding.inflate(layoutInflater)
        return binding.root
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitleBar(R.string.device_transfer_record)
        binding.rvList.adapter = adapter
        binding.refreshLayout.setOnRefreshListener { viewModel.loadRecords(1) }
        binding.refreshLayout.setOnLoadMoreListener { viewModel.loadRecords(pageNo) }
        viewModel.recordData.observe(this, EventObserver { data ->
            val page = data.page?.pageNo ?: 1
            binding.refreshLayout.finishRefresh(true)
            // With page 3 of pageTotal 3, load-more is closed with no more data. A response
            // without page info counts as page 1 of 1, so it also ends load-more.
            if (page >= (data.page?.pageTotal ?: 1)) binding.refreshLayout.finishLoadMoreWithNoMoreData() else binding.refreshLayout.finishLoadMore(true)
            // Page 1 replaces the rows, as a refresh should; any later page is appended.
            if (page == 1) adapter.setData(data.list.orEmpty()) else adapter.addAll(data.list.orEmpty())
            pageNo = page + 1
            // The empty page depends on all the rows the adapter holds, not only on this response.
            if (adapter.data.isEmpty()) loadEmpty(null, getString(R.string.device_transfer_record_empty)) else loadSuccess()
        })
        viewModel.recordError.observe(this, EventObserver {
            binding.refreshLayout.finishRefresh(false)
            // Both states are closed because the error does not say whether the refresh or the
            // load-more request failed.
            binding.refreshLayout.finishLoadMore(false)
            loadFail(null, it)
        })
        viewModel.loadRecords(1)
    }

    /**
     * A retry from the failure page starts again at page 1.
     */
    override fun clickRefresh() = viewModel.loadRecords(1)
}
