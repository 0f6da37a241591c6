/*
 * Shows a paged order list that can be searched and filtered. Search text, the filter dialog,
 * pull-to-refresh and the status-layout retry all reset to page 1 and ask OrderModel for orders;
 * load-more asks for the page held in pageNo. Results and errors come back through two observed
 * streams. handleListResult closes both spinners, sets the no-more-data flag and passes the rows
 * to showPage, which replaces or appends adapter data and chooses between the list and an empty
 * state. keyword, spuType and orderType feed both the request and the choice of empty-state
 * message.
 */
package com.talbera.transaction.activity

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import com.app.biz_variety.R as VarietyR
import com.talbera.basic.R
import com.talbera.basic.bean.ApiResultList
import com.talbera.basic.bean.FilterParams
import com.talbera.basic.global.GlobalJumpUtil
import com.talbera.bizlibrary.R as BizR
import com.talbera.bizlibrary.activity.BaseSearchActivity
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.bizlibrary.adapter.BaseRvAdapter2
import com.talbera.bizlibrary.utils.EventObserver
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.libutil.commonutil.Clog
import com.talbera.transaction.R as TransactionR
import com.talbera.transaction.adapter.OrderItem
import com.talbera.transaction.bean.OrderListBean
import com.talbera.transaction.databinding.TransactionActivityOrderListBinding
import com.talbera.transaction.dialog.OrderFiltrateDialog
import com.talbera.transaction.viewmodel.OrderModel
import com.talbera.transaction.viewmodel.TransactionViewModelFactory
import com.scwang.smart.refresh.layout.api.RefreshLayout

class OrderListActivity : BaseSearchActivity() {
    private lateinit var binding: TransactionActivityOrderListBinding
    /**
     * Built on first access by createViewModel, so every getViewModel call returns the same
     * OrderModel.
     */
    private val viewModelLazy by lazy { createViewModel() }
    private var adapter: BaseRvAdapter2<OrderListBean>? = null
    /**
     * Page to request on the next load-more. onRefreshListData resets it to 1, and showPage sets
     * it to the shown page plus one, so after page 3 arrives it holds 4.
     */
    private var pageNo: Int = 1
    private var keyword: String = ""
    /**
     * Filter choices from OrderFiltrateDialog, where 0 means no filter. When both are 0 the filter
     * button stays neutral and the plain empty state is used.
     */
    private var spuType = 0
    private var orderType = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        // Inflated before super.onCreate so binding.root is ready whenever the base class asks
        // getContentLayout for it.
        binding = TransactionActivityOrderListBinding.inflate(layoutInflater)
        super.onCreate(savedInstanceState)
        setTitleBar(
            titleStringId = TransactionR.string.transaction_all_order,
            inputHintId = TransactionR.string.transaction_search_order_hint,
            operationStringRes = R.string.basic_clear
        )
        initView()
        observeViewModel()
        // Observers are registered before the first request, so the first page's result is
        // handled.
        onRefreshListData()
    }

    override fun loadSuccess() {
        binding.layoutStatus.root.isGone = true
    }

    /**
     * The icon is replaced only when one is given. The action button is shown only for a non-empty
     * functionStr and then runs onRefreshClick; otherwise it is hidden.
     */
    override fun loadEmpty(
        statusImgId: Int?,
        tipStr: String?,
        functionStr: String?,
        onRefreshClick: (() -> Unit)?
    ) {
        binding.layoutStatus.root.isVisible = true
        if (statusImgId != null) {
            binding.layoutStatus.ivStatusIcon.setImageResource(statusImgId)
        }
        binding.layoutStatus.tvStatusTips.text = tipStr
        if (functionStr.isNullOrEmpty()) {
            binding.layoutStatus.tvStatusFunction.isGone = true
        } else {
            binding.layoutStatus.tvStatusFunction.isVisible = true
            binding.layoutStatus.tvStatusFunction.text = functionStr
            binding.layoutStatus.tvStatusFunction.setOnFilterFastClickListener { onRefreshClick?.invoke() }
        }
    }

    /**
     * Unlike loadEmpty, the action button is always shown here and retries through clickRefresh,
     * which reloads page 1.
     */
    override fun loadFail(statusImgId: Int?, tipStr: String) {
        binding.layoutStatus.root.isVisible = true
        if (statusImgId != null) {
            binding.layoutStatus.ivStatusIcon.setImageResource(statusImgId)
        }
        binding.layoutStatus.tvStatusTips.text = tipStr
        binding.layoutStatus.tvStatusFunction.isVisible = true
        binding.layoutStatus.tvStatusFunction.setOnFilterFastClickListener { clickRefresh() }
    }

    override fun getContentLayout(): View {
        return binding.root
    }

    override fun clickRefresh() {
        super.clickRefresh()
        onRefreshListData()
    }

    /**
     * Each text change replaces the keyword and reloads from page 1.
     */
    override fun textChanged(text: String) {
        super.textChanged(text)
        keyword = text
        onRefreshListData()
    }

    // =========================================================================
    // 初始化
    // =========================================================================
    private fun initView() {
        initAdapter()
        binding.rvList.setHasFixedSize(true)
        binding.rvList.itemAnimator = DefaultItemAnimator()
        binding.refreshLayout.setOnRefreshListener { handleRefresh(it) }
        binding.refreshLayout.setOnLoadMoreListener { handleLoadMore(it) }
        binding.tvFiltrate.setOnFilterFastClickListener { showFiltrateDialog(it) }
        updateFiltrateColor()
    }

    private fun initAdapter() {
        // The adapter starts with no data, and every row is an OrderItem built with an
        // OrderItemListener bound to this activity.
        adapter = object : BaseRvAdapter2<OrderListBean>(null) {
            override fun onCreateItem(viewType: Int): AdapterItem2<OrderListBean> {
                return OrderItem(OrderItemListener(this@OrderListActivity))
            }
        }
        binding.rvList.adapter = adapter
    }

    // =========================================================================
    // 事件处理
    // =========================================================================
    private fun handleRefresh(it: RefreshLayout) {
        Clog.d("OrderListActivity", "SmartRefreshLayout.setOnRefreshListener:Refresh")
        onRefreshListData()
    }

    private fun handleLoadMore(it: RefreshLayout) {
        onXRefreshLoadMore()
    }

    private fun showFiltrateDialog(it: View) {
        // The dialog opens with the current selections, and its callback passes the chosen
        // OrderParams to applyFilter.
        val filtrateDialog = OrderFiltrateDialog.create(spuType, orderType) {
            applyFilter(it)
        }
        filtrateDialog.show(supportFragmentManager, "OrderFiltrateDialog")
    }

    /**
     * Stores the new filter, recolours the filter button to match it and reloads from page 1.
     */
    private fun applyFilter(params: FilterParams.OrderParams) {
        spuType = params.spuType
        orderType = params.orderType
        updateFiltrateColor()
        onRefreshListData()
    }

    // =========================================================================
    // ViewModel
    // =========================================================================
    private fun observeViewModel() {
        val viewModel = getViewModel()
        // Both streams are observed with this activity as lifecycle owner and wrapped in
        // EventObserver.
        viewModel.getOrderListResult().observe(this, EventObserver { handleListResult(it) })
        viewModel.getOrderListError().observe(this, EventObserver { handleListError(it) })
    }

    private fun handleListResult(it: ApiResultList<List<OrderListBean>>) {
        // Both spinners are closed on every result because this one handler serves refreshes and
        // load-more requests alike.
        binding.refreshLayout.finishRefresh(true)
        binding.refreshLayout.finishLoadMore(true)
        // A null page counts as an empty result. With a keyword or filter active, only the short
        // no-match tip is shown; otherwise the empty icon appears with a button whose label joins
        // two strings and which opens the purchase flow.
        if (it.page == null) {
            if (keyword.isNotEmpty() || orderType != 0 || spuType != 0) {
                loadEmpty(tipStr = resources.getString(R.string.basic_no_eligible_order))
            } else {
                loadEmpty(
                    BizR.mipmap.base_ic_status_empty,
                    resources.getString(TransactionR.string.transaction_order_data_empty_now),
                    resources.getString(TransactionR.string.transaction_go_to) + resources.getString(R.string.basic_subscribe)
                ) {
                    GlobalJumpUtil.launchPurchase(this@OrderListActivity, "orderList")
                }
            }
        } else {
            val page = it.page!!
            // When the returned page is the last one, for example pageNo 3 of pageTotal 3,
            // load-more is disabled. Otherwise it is enabled again, which matters when a refresh
            // follows a list that had run out.
            if (page.pageNo >= page.pageTotal) {
                binding.refreshLayout.finishLoadMoreWithNoMoreData()
            } else {
                binding.refreshLayout.setNoMoreData(false)
            }
            // A null list is shown as an empty one, which still lets showPage pick the empty
            // state.
            showPage(it.list ?: ArrayList(), page.pageNo)
        }

    }

    private fun handleListError(it: String) {
        loadFail(tipStr = it)
        binding.refreshLayout.finishRefresh(false)
        binding.refreshLayout.finishLoadMore(false)
    }

    // =========================================================================
    // 数据处理
    // =========================================================================
    private fun showPage(responseList: List<OrderListBean>, pageCurrent: Int) {
        // Page 1 replaces the adapter contents, which is how refresh, search and filter changes
        // drop old rows; later pages are appended.
        if (pageCurrent == 1) {
            adapter?.setData(responseList)
        } else {
            adapter?.addAll(responseList)
        }
        // The empty state depends on the adapter's total data, not on this response alone. An
        // empty later page therefore keeps the rows already loaded visible.
        if (adapter == null || adapter?.data?.size == 0) {
            if (keyword.isNotEmpty() || orderType != 0 || spuType != 0) {
                loadEmpty(tipStr = resources.getString(R.string.basic_no_eligible_order))
            } else {
                loadEmpty(
                    BizR.mipmap.base_ic_status_empty,
                    resources.getString(TransactionR.string.transaction_order_data_empty_now),
                    resources.getString(TransactionR.string.transaction_go_to) + resources.getString(R.string.basic_subscribe)
                ) {
                    GlobalJumpUtil.launchPurchase(this@OrderListActivity, "orderList")
                }
            }
        } else {
            loadSuccess()
        }
        // pageNo follows the page number the server returned, not the one that was requested.
        pageNo = pageCurrent + 1
    }

    private fun updateFiltrateColor() {
        // With no filter set, the text is neutral grey and the drawable has no tint. When either
        // filter is set, both text and icon take the theme color.
        if (spuType == 0 && orderType == 0) {
            binding.tvFiltrate.setTextColor(ContextCompat.getColor(this, R.color.basic_color_333333))
            TextViewCompat.setCompoundDrawableTintList(binding.tvFiltrate, null)

        } else {

            val varTheme = ContextCompat.getColor(this, VarietyR.color.var_color_theme)
            binding.tvFiltrate.setTextColor(varTheme)
            TextViewCompat.setCompoundDrawableTintList(
                binding.tvFiltrate,
                ColorStateList.valueOf(varTheme)
            )
        }
    }

    // =========================================================================
    // 其他
    // =========================================================================
    private fun onRefreshListData() {
        // Every full reload requests page 1 with the current product type, order type and keyword.
        pageNo = 1
        getViewModel().loadOrderList(getSpuTypeCode(), getOrderTypeCode(), keyword, pageNo)
    }

    /**
     * Requests the page left in pageNo by the last showPage call.
     */
    private fun onXRefreshLoadMore() {
        getViewModel().loadOrderList(getSpuTypeCode(), getOrderTypeCode(), keyword, pageNo)
    }

    private fun getSpuTypeCode(): String {
        // When the resource switch is off, only cloud_phone is requested, whatever spuType holds.
        // When it is on, 1 and 2 pick one type, and any other value, 0 included, sends both as a
        // comma-separated list.
        return if (resources.getBoolean(VarietyR.bool.var_proxy_ip_checkstand_switch)) {
            when (spuType) {
                1 -> "cloud_phone"
                2 -> "proxy_ip"
                else -> "cloud_phone,proxy_ip"
            }
        } else {
            "cloud_phone"
        }
    }

    private fun getOrderTypeCode(): String {
        // 0 or any other unmapped value sends an empty order-type string.
        return when (orderType) {
            1 -> "subscribe"
            2 -> "renewal"
            else -> ""
        }
    }

    private fun getViewModel(): OrderModel {
        return viewModelLazy
    }

    /**
     * The factory gets the activity, and the provider is scoped to it, so the OrderModel survives
     * configuration changes of this activity.
     */
    private fun createViewModel(): OrderModel {
        val applicationViewModel = this
        val factory = TransactionViewModelFactory(applicationViewModel)
        return ViewModelProvider(applicationViewModel, factory)[OrderModel::class.java]
    }
}
