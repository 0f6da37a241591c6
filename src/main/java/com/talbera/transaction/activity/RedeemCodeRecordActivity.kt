/*
 * Shows a paged, searchable list of redeem-code records in a pull-to-refresh list, backed by a
 * view model. Search text, pull-to-refresh, load-more and retry all call loadRecords with the
 * current keyword and currentPage. Results come back as LiveData events: handleListResult settles
 * the refresh layout and hands rows to applyListData, which replaces or appends them and advances
 * currentPage. handleLoadError instead hides the count and clear controls and turns off both
 * gestures. Clearing needs a confirmation, and a refresh event from the view model reloads from
 * page one.
 */
package com.talbera.transaction.activity

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import com.talbera.basic.bean.ApiResultList
import com.talbera.basic.bean.ExchangeResultSuccess
import com.talbera.bizlibrary.activity.BaseSearchActivity
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.bizlibrary.adapter.BaseRvAdapter2
import com.talbera.bizlibrary.dialog.CommonDialog
import com.talbera.bizlibrary.utils.EventObserver
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.libutil.commonutil.Clog
import com.talbera.libutil.uiutil.widget.ToastHelper
import com.talbera.transaction.R
import com.talbera.transaction.adapter.RedeemCodeItem
import com.talbera.transaction.bean.RedeemRecordBean
import com.talbera.transaction.databinding.TransactionActivityRedeemCodeRecordBinding
import com.talbera.transaction.viewmodel.RedeemCodeRecordViewModel
import com.talbera.transaction.viewmodel.TransactionViewModelFactory

class RedeemCodeRecordActivity : BaseSearchActivity() {
    private lateinit var viewBinding: TransactionActivityRedeemCodeRecordBinding

    private var adapter: BaseRvAdapter2<RedeemRecordBean>? = null

    private var successList: MutableList<ExchangeResultSuccess> = mutableListOf()

    /**
     * Lazy, so the ViewModelProvider lookup runs on first use, from initView inside onCreate,
     * rather than while the activity is being constructed.
     */
    private val viewModelLazy = lazy {
        createViewModel(this)
    }

    private val viewModel by viewModelLazy

    /**
     * The 1-based page to request next. Refresh resets it to 1, and applyListData sets it to the
     * returned page number plus one, so load-more asks for the following page.
     */
    private var currentPage = 1

    private var keyword = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        // Inflated before super.onCreate so getContentLayout has a binding to return if the base
        // class asks for it during its own onCreate. The lateinit field would throw if it were
        // read first.
        viewBinding = TransactionActivityRedeemCodeRecordBinding.inflate(layoutInflater)
        super.onCreate(savedInstanceState)
        setTitleBar(
            R.string.transaction_redeem_record,
            R.string.transaction_enter_redeem_code,
            com.talbera.basic.R.string.basic_clear
        )
        // Read before initView, because the adapter passes this list to every row item it creates.
        successList = intent.getSerializableExtra("success_list") as MutableList<ExchangeResultSuccess>
        initView()
        onRefreshListData()

    }

    override fun getContentLayout(): View {
        return viewBinding.root
    }

    private fun initView() {
        observeViewModel()
        initAdapter()
        viewBinding.rvList.setHasFixedSize(true)
        viewBinding.rvList.itemAnimator = DefaultItemAnimator()
        viewBinding.refreshLayout.apply {
            setOnRefreshListener {
                Clog.d("OrderListActivity", "SmartRefreshLayout.setOnRefreshListener:Refresh")
                onRefreshListData()
            }
            setOnLoadMoreListener {
                onXRefreshLoadMore()
            }
        }

        viewBinding.tvClear.setOnFilterFastClickListener {
            val dialog = CommonDialog.create {
                showTitle = false
                description = resources.getString(R.string.transaction_code_sure_clear_all_record)
                onConfirm = {
                    viewModel.clearAllRecords()
                }
            }
            dialog.show(supportFragmentManager)
        }
    }

    private fun observeViewModel() {
        viewModel.apply {
            recordListLiveData().observe(this@RedeemCodeRecordActivity, EventObserver(::handleListResult))
            loadErrorLiveData().observe(this@RedeemCodeRecordActivity, EventObserver(::handleLoadError))
            refreshLiveData().observe(this@RedeemCodeRecordActivity, EventObserver(::handleRefreshEvent))
            toastLiveData().observe(this@RedeemCodeRecordActivity, EventObserver(::showToast))
            loadingLiveData.observe(this@RedeemCodeRecordActivity, EventObserver(::handleLoading))
        }
    }

    private fun initAdapter() {
        adapter = object : BaseRvAdapter2<RedeemRecordBean>(null) {

            override fun onCreateItem(viewType: Int): AdapterItem2<RedeemRecordBean> {
                // Every row item gets the same successList reference, not a copy.
                return RedeemCodeItem(successList)

            }
        }
        viewBinding.rvList.adapter = adapter
    }

    override fun clickRefresh() {
        super.clickRefresh()
        // Retries with currentPage as it stands rather than resetting it. For example, after page
        // 2 has loaded this requests page 3.
        viewModel.loadRecords(keyword, currentPage)
    }

    override fun textChanged(text: String) {
        super.textChanged(text)
        keyword = text
        onRefreshListData()
    }

    fun onRefreshListData() {
        currentPage = 1
        viewModel.apply {
            loadRecords(keyword, currentPage)
        }
    }

    /**
     * Relies on applyListData having advanced currentPage after the previous response.
     */
    fun onXRefreshLoadMore() {
        viewModel.apply {
            loadRecords(keyword, currentPage)
        }
    }

    private fun createViewModel(context: RedeemCodeRecordActivity): RedeemCodeRecordViewModel {
        return ViewModelProvider(
            context,
            TransactionViewModelFactory(context)
        ).get(RedeemCodeRecordViewModel::class.java)

    }

    private fun handleLoading(isLoading: Boolean) {
        if (isLoading) startLoad() else endLoad()

    }

    private fun handleListResult(it: ApiResultList<List<RedeemRecordBean>>) {
        viewBinding.apply {
            tvCount.visibility = View.VISIBLE
            tvClear.visibility = View.VISIBLE
            refreshLayout.setEnableRefresh(true)
            refreshLayout.setEnableLoadMore(true)
            // A response that arrives here re-enables both gestures, which handleLoadError may
            // have turned off.
            it.page!!.let { page ->
                refreshLayout.finishRefresh()
                // For example, pageNo 3 with pageTotal 3 ends paging. Otherwise
                // setNoMoreData(false) lets load-more work again after an earlier no-more-data
                // state, such as before a new search.
                if (page.pageNo >= page.pageTotal)
                    refreshLayout.finishLoadMoreWithNoMoreData()
                else {
                    refreshLayout.finishLoadMore()
                    refreshLayout.setNoMoreData(false)
                }
                tvCount.text = String.format(
                    resources.getString(R.string.transaction_record_limit), page.quantityTotal
                )
                applyListData(it.list ?: ArrayList(), page.pageNo)
            }
        }
    }


    /**
     * Passing false to both finish calls ends the refresh and load-more animations as failed. Both
     * gestures stay off until a later successful result turns them back on.
     */
    private fun handleLoadError(it: String) {
        viewBinding.apply {
            tvCount.visibility = View.GONE
            tvClear.visibility = View.GONE
            loadFail(tipStr = it)
            refreshLayout.finishRefresh(false)
            refreshLayout.finishLoadMore(false)
            refreshLayout.setEnableRefresh(false)
            refreshLayout.setEnableLoadMore(false)
        }
    }

    /**
     * The event's payload is ignored; any refresh event reloads from page one with the current
     * keyword.
     */
    private fun handleRefreshEvent(it: Any) {
        onRefreshListData()
    }

    private fun showToast(it: String) {
        ToastHelper.show(it)
    }

    private fun applyListData(responseList: List<RedeemRecordBean>, pageCurrentNum: Int) {
        // Page 1 replaces the rows, so a new search or refresh drops old results. Later pages
        // append: pageNo 2 adds its rows, then currentPage becomes 3.
        if (pageCurrentNum == 1) {
            adapter?.setData(responseList)
        } else adapter?.addAll(responseList)
        adapter?.let { currentAdapter ->
            if (currentAdapter.data?.size == 0)
                loadEmpty(
                    com.talbera.bizlibrary.R.mipmap.base_ic_status_empty,
                    resources.getString(R.string.transaction_no_redeem_code_record_now)
                )
            else loadSuccess()
        } ?: loadEmpty(
            com.talbera.bizlibrary.R.mipmap.base_ic_status_empty,
            resources.getString(R.string.transaction_no_redeem_code_record_now)
        )
        // next page to request on load more
        currentPage = pageCurrentNum + 1
    }

}
