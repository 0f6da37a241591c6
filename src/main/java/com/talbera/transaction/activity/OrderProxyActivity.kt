/*
 * Lists the proxy IP addresses of one order, whose id comes from the order_id intent extra. It
 * loads that order's detail from OrderModel at start and again on pull-to-refresh. The proxy IPs
 * of the first detail item fill an OrderProxyAdapter, while an empty result or an error message is
 * shown through loadFail.
 */
package com.talbera.transaction.activity

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import com.talbera.basic.R
import com.talbera.basic.bean.ProxyIpBean
import com.talbera.bizlibrary.activity.BaseTitleActivity
import com.talbera.bizlibrary.adapter.BaseRvAdapter2
import com.talbera.bizlibrary.databinding.BaseActivityListBinding
import com.talbera.bizlibrary.utils.EventObserver
import com.talbera.libutil.commonutil.Clog
import com.talbera.transaction.bean.OrderDetailBean
import com.talbera.transaction.viewmodel.OrderModel
import com.talbera.transaction.viewmodel.TransactionViewModelFactory
import com.scwang.smart.refresh.layout.api.RefreshLayout

class OrderProxyActivity : BaseTitleActivity() {
    private lateinit var binding: BaseActivityListBinding
    private val viewModelLazy by lazy { createViewModel() }
    /**
     * Assigned in initView, which onCreate runs before any detail result can arrive.
     */
    private lateinit var adapter: BaseRvAdapter2<ProxyIpBean>
    private var orderId: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        binding = BaseActivityListBinding.inflate(layoutInflater)
        super.onCreate(savedInstanceState)
        setTitleBar(titleStringId = R.string.basic_proxy_address)
        // A missing extra yields 0, and that value is still passed to loadOrderDetail.
        orderId = intent.getLongExtra("order_id", 0)
        initView()
        observeViewModel()
        // Observers are registered first, so the initial detail result is received.
        getViewModel().loadOrderDetail(orderId)
    }

    override fun getContentLayout(): View {
        return binding.root
    }

    // =========================================================================
    // 初始化
    // =========================================================================
    private fun initView() {
        binding.rvList.setHasFixedSize(true)
        binding.rvList.itemAnimator = DefaultItemAnimator()
        binding.refreshLayout.setOnRefreshListener { handleRefresh(it) }
        adapter = OrderProxyAdapter()
        binding.rvList.adapter = adapter
    }

    // =========================================================================
    // 事件处理
    // =========================================================================
    private fun handleRefresh(it: RefreshLayout) {
        Clog.d("OrderListActivity", "SmartRefreshLayout.setOnRefreshListener:Refresh")
        getViewModel().loadOrderDetail(orderId)
    }

    // =========================================================================
    // ViewModel
    // =========================================================================
    private fun observeViewModel() {
        val viewModel = getViewModel()
        viewModel.orderDetail.observe(this, EventObserver { handleDetailResult(it) })
        viewModel.orderDetailError.observe(this, EventObserver { handleDetailError(it) })
    }

    /**
     * The pair's first element is ignored; only the OrderDetailBean in the second is read.
     */
    private fun handleDetailResult(it: Pair<*, OrderDetailBean>) {
        binding.refreshLayout.finishRefresh(true)
        // Only the first item of the detail is read. A missing item, a null list and an empty list
        // all lead to the empty-proxy failure message.
        val proxyIps = it.second.items.firstOrNull()?.proxyIps
        if (!proxyIps.isNullOrEmpty()) {
            // Replaces the whole list, so each refresh shows only the latest proxy IPs.
            adapter.setData(proxyIps)
        } else {
            loadFail(tipStr = resources.getString(R.string.basic_data_empty_proxy))
        }
    }

    private fun handleDetailError(it: Pair<*, String>) {
        // The refresh spinner is closed as failed before the error state is shown.
        binding.refreshLayout.finishRefresh(false)
        // Only the second element of the pair, the message, is used as the tip text.
        loadFail(tipStr = it.second)
    }

    // =========================================================================
    // ViewModel
    // =========================================================================
    private fun getViewModel(): OrderModel {
        return viewModelLazy
    }

    /**
     * Uses the same factory and activity scoping as the order list screen, so each activity gets
     * its own OrderModel.
     */
    private fun createViewModel(): OrderModel {
        val applicationViewModel = this
        val factory = TransactionViewModelFactory(applicationViewModel)
        return ViewModelProvider(applicationViewModel, factory)[OrderModel::class.java]
    }
}
