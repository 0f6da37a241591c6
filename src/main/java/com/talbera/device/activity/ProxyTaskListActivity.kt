/*
 * Shows a paged list of proxy IP tasks with pull-to-refresh and load-more. Both gestures call
 * ProxyTaskViewModel.loadTaskList, and a single taskListLiveData observer handles replies for
 * both. currentPage holds the next page to request: a refresh resets it to 1, and onPageLoaded
 * moves it past the page the server returned. Tapping a task requests its failure details, which
 * arrive on failDetailLiveData and open a ProxyFailDetailDialog.
 */
package com.talbera.device.activity

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import com.talbera.bizlibrary.activity.BaseTitleActivity
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.bizlibrary.adapter.BaseRvAdapter2
import com.talbera.bizlibrary.databinding.BaseActivityListBinding
import com.talbera.bizlibrary.utils.EventObserver
import com.talbera.device.R
import com.talbera.device.adapter.ProxyTaskItem
import com.talbera.device.bean.ProxyTaskBean
import com.talbera.device.dialog.ProxyFailDetailDialog
import com.talbera.device.viewmodel.DeviceViewModelFactory
import com.talbera.device.viewmodel.ProxyTaskViewModel
import com.talbera.libutil.commonutil.Clog
import com.talbera.libutil.uiutil.widget.ToastHelper

/**
 * 代理 IP 任务列表界面
 */
class ProxyTaskListActivity : BaseTitleActivity() {

    private lateinit var binding: BaseActivityListBinding
    private val viewModel: ProxyTaskViewModel by lazy { createViewModel() }

    private var listAdapter: BaseRvAdapter2<ProxyTaskBean>? = null
    /**
     * The next page number to request. After page 2 loads it becomes 3, so load-more asks for page
     * 3.
     */
    private var currentPage = 1

    override fun clickRefresh() {
        // Runs the base retry handling first, then reloads from page 1.
        super.clickRefresh()
        onRefreshListData()
    }

    override fun getContentLayout(): View {
        return binding.root
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Inflated before super.onCreate because getContentLayout returns its root.
        binding = BaseActivityListBinding.inflate(layoutInflater)
        super.onCreate(savedInstanceState)
        setTitleBar(R.string.device_task_list)
        initView()
        observeViewModel()
        onRefreshListData()
    }

    private fun createViewModel(): ProxyTaskViewModel {
        return ViewModelProvider(this, DeviceViewModelFactory(this))
            .get(ProxyTaskViewModel::class.java)
    }

    private fun initView() {
        setupAdapter()
        binding.rvList.setHasFixedSize(true)
        binding.rvList.itemAnimator = DefaultItemAnimator()
        binding.refreshLayout.setOnRefreshListener {
            Clog.d("OrderListActivity", "SmartRefreshLayout.setOnRefreshListener:Refresh")
            onRefreshListData()
        }
        binding.refreshLayout.setOnLoadMoreListener {
            onXRefreshLoadMore()
        }
    }

    private fun setupAdapter() {
        // Created with no initial data. Rows arrive later through setData or addAll in
        // onPageLoaded.
        listAdapter = object : BaseRvAdapter2<ProxyTaskBean>(null) {
            override fun onCreateItem(viewType: Int): AdapterItem2<ProxyTaskBean> {
                return ProxyTaskItem(object : ProxyTaskItem.ItemCallback {
                    override fun onProxyTaskSelected(proxyTaskId: Long) {
                        // Only requests the details. The dialog opens when failDetailLiveData
                        // delivers them.
                        viewModel.loadFailDetail(proxyTaskId)
                    }
                })
            }
        }
        binding.rvList.adapter = listAdapter
    }

    private fun observeViewModel() {
        viewModel.apply {
            taskListLiveData.observe(this@ProxyTaskListActivity, EventObserver {
                // Both indicators are finished because this one stream answers both refresh and
                // load-more requests.
                binding.refreshLayout.finishRefresh(true)
                binding.refreshLayout.finishLoadMore(true)
                val page = it.page
                // A reply without paging info is treated as an empty list, and the adapter is left
                // untouched.
                if (page == null) {
                    loadEmpty(tipStr = resources.getString(R.string.device_task_data_empty))
                    return@EventObserver
                }
                // On the last page, for example pageNo 3 of pageTotal 3, load-more is turned off.
                // Otherwise it is turned back on, which a refresh needs after the end was reached
                // earlier.
                if (page.pageNo >= page.pageTotal) {
                    binding.refreshLayout.finishLoadMoreWithNoMoreData()
                } else {
                    binding.refreshLayout.setNoMoreData(false)
                }
                val responseList = it.list ?: ArrayList()
                onPageLoaded(responseList, page.pageNo)
            })
            taskListErrorLiveData.observe(this@ProxyTaskListActivity, EventObserver {
                // Shows the failure state and ends both indicators as unsuccessful.
                loadFail(tipStr = it)
                binding.refreshLayout.finishRefresh(false)
                binding.refreshLayout.finishLoadMore(false)
            })
            failDetailLiveData.observe(this@ProxyTaskListActivity, EventObserver {
                // A null reply still opens the dialog, with an empty list.
                val failList = it?.failList ?: ArrayList()
                val dialog = ProxyFailDetailDialog.newInstance(failList)
                dialog.show(supportFragmentManager)
            })
            toastLiveData.observe(this@ProxyTaskListActivity, EventObserver {
                ToastHelper.show(it)
            })
        }
    }

    /**
     * 加载第一页的数据
     */
    fun onRefreshListData() {
        // Resets paging so the reply's page 1 replaces the list instead of appending to it.
        currentPage = 1
        viewModel.loadTaskList(currentPage)
    }

    /**
     * 加载更多时调用
     */
    fun onXRefreshLoadMore() {
        // Requests the page after the last one loaded, as recorded in currentPage.
        viewModel.loadTaskList(currentPage)
    }

    private fun onPageLoaded(responseList: List<ProxyTaskBean>, pageCurrent: Int) {
        // Replace or append is decided by the page number the server reports, not the number that
        // was requested.
        if (pageCurrent == 1) {
            listAdapter?.setData(responseList)
        } else {
            listAdapter?.addAll(responseList)
        }
        listAdapter?.let {
            // The empty state depends on the whole accumulated list, not just this page.
            if (it.data?.size == 0) {
                loadEmpty(tipStr = resources.getString(R.string.device_task_data_empty))
            } else {
                loadSuccess()
            }
        } ?: run {
            loadEmpty(tipStr = resources.getString(R.string.device_task_data_empty))
        }
        // Based on the returned page, so a reply that skips or repeats a page moves the counter to
        // match it.
        currentPage = pageCurrent + 1
    }
}
