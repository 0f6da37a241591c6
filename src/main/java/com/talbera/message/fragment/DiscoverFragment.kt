/*
 * Shows the paged discover list in a RecyclerView inside a layout that supports pull-to-refresh
 * and load-more. A refresh resets pageNo to 1 and asks the view model for that page, while
 * load-more asks for the current pageNo. Results arrive through discoverListSuccessEvent, which
 * ends the refresh and load-more indicators, sets whether more data exists and hands the list to
 * setListData to replace or append it. errorEvent shows an error panel whose button refreshes
 * again. A refresh runs on view creation and each time setUserVisibleHint reports the fragment
 * visible.
 */
package com.talbera.message.fragment

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import com.talbera.bizlibrary.R
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.bizlibrary.adapter.BaseRvAdapter2
import com.talbera.bizlibrary.fragment.BaseViewBindingFragment
import com.talbera.bizlibrary.utils.EventObserver
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.libutil.commonutil.Clog
import com.talbera.message.adapter.DiscoverItem
import com.talbera.message.bean.DiscoverBean
import com.talbera.message.databinding.MessageFragmentDiscoverBinding
import com.talbera.message.viewmodel.DiscoverViewModel
import com.talbera.message.viewmodel.MessageManagerViewModelFactory

class DiscoverFragment : BaseViewBindingFragment<MessageFragmentDiscoverBinding>() {

    /**
     * Created on first use and scoped to this fragment through the message factory.
     */
    private val viewModel: DiscoverViewModel by lazy {
        ViewModelProvider(this, MessageManagerViewModelFactory(this))[DiscoverViewModel::class.java]
    }
    private var adapter: BaseRvAdapter2<DiscoverBean>? = null
    /**
     * Next page to request; a refresh sets it to 1, and setListData sets it to the received page
     * plus one.
     */
    private var pageNo = 1
    private var userVisible = false

    override fun getViewBinding(): MessageFragmentDiscoverBinding {
        return MessageFragmentDiscoverBinding.inflate(layoutInflater)
    }

    override fun initView() {
        initAdapter()
        mBinding.layoutToolbar.tvTitle.text = resources.getString(com.talbera.basic.R.string.basic_explore)
        mBinding.layoutToolbar.ivBack.visibility = View.GONE
        mBinding.layoutStatus.tvStatusFunction.setOnFilterFastClickListener {
            onRefreshListData()
        }
        mBinding.refreshLayout.setOnRefreshListener {
            onRefreshListData()
        }
        mBinding.refreshLayout.setOnLoadMoreListener {
            loadMoreData()
        }
        mBinding.rvList.itemAnimator = DefaultItemAnimator()
    }

    override fun initObserver() {
        viewModel.discoverListSuccessEvent.observe(this, EventObserver {
            Clog.d("Discover", "getDiscoverListSuccess")
            // The !! makes a response without page info throw here.
            val page = it.page!!
            mBinding.refreshLayout.finishRefresh(true)

            mBinding.refreshLayout.finishLoadMore(true)
            // More data remains while pageTotal exceeds pageNo: page 2 of 3 keeps load-more on,
            // and page 3 of 3 turns it off.
            if (page.pageTotal > page.pageNo) {
                mBinding.refreshLayout.setNoMoreData(false)
            } else {
                mBinding.refreshLayout.finishLoadMoreWithNoMoreData()
            }
            // A null list counts as empty, so on page 1 it clears the list and shows the empty
            // state.
            setListData(it.list ?: mutableListOf(), page.pageNo)
        })
        viewModel.errorEvent.observe(this, EventObserver {
            showErrorStatus(it)
        })
    }

    private fun setListData(responseList: List<DiscoverBean>, pageCurrent: Int) {
        Clog.d("Discover", "setData responseList:${responseList.size}")
        Clog.d("Discover", "setData pageCurrent:$pageCurrent")

        // the first page replaces the list, later pages are appended
        if (pageCurrent == 1) {
            adapter?.setData(responseList)
        } else {
            adapter?.addAll(responseList)
        }
        // Checked after the update, so an empty later page keeps the items already loaded on
        // screen.
        if (adapter == null || adapter?.data?.size == 0) {
            Clog.d("Discover", "loadEmpty")
            showEmptyStatus(resources.getString(com.talbera.message.R.string.message_no_event_now))
        } else {
            Clog.d("Discover", "loadSuccess")
            hideStatus()
        }

        // Uses the page number the server reports, not the one requested; after page 2 arrives,
        // the next load-more asks for page 3.
        pageNo = pageCurrent+1
    }

    private fun initAdapter() {
        adapter = object : BaseRvAdapter2<DiscoverBean>(null) {
            override fun onCreateItem(viewType: Int): AdapterItem2<DiscoverBean> {
                return DiscoverItem(DiscoverItemCallback(this@DiscoverFragment))
            }
        }
        mBinding.rvList.adapter = adapter
    }

    fun loadMoreData() {
        viewModel.getDiscoverList(pageNo)
    }

    fun onRefreshListData() {
        pageNo = 1
        viewModel.getDiscoverList(pageNo)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Clog.d("MainActivity", "DiscoverFragment onViewCreated")
        onRefreshListData()
    }

    /**
     * Each time the fragment becomes visible, the list reloads from page 1, in addition to the
     * load started in onViewCreated.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        userVisible = isVisibleToUser
        if (isVisibleToUser) {
            onRefreshListData()
        }
    }

    private fun showEmptyStatus(textTip: String) {
        mBinding.layoutStatus.root.visibility = View.VISIBLE
        mBinding.layoutStatus.tvStatusFunction.visibility = View.GONE
        mBinding.layoutStatus.tvStatusTips.text = textTip
        mBinding.layoutStatus.ivStatusIcon.setImageResource(R.mipmap.base_ic_status_empty)
        mBinding.refreshLayout.finishRefresh(true)
        mBinding.refreshLayout.finishLoadMore(true)
        // Also turns off load-more until a later success calls setNoMoreData(false).
        mBinding.refreshLayout.finishLoadMoreWithNoMoreData()
    }

    private fun showErrorStatus(errorMsg: String) {
        mBinding.layoutStatus.root.visibility = View.VISIBLE
        mBinding.layoutStatus.tvStatusFunction.visibility = View.VISIBLE
        mBinding.layoutStatus.tvStatusTips.text = errorMsg
        mBinding.layoutStatus.ivStatusIcon.setImageResource(R.mipmap.base_ic_status_abnormal)
        // False marks the refresh and load-more as failed, and the status button stays visible so
        // the user can retry.
        mBinding.refreshLayout.finishRefresh(false)
        mBinding.refreshLayout.finishLoadMore(false)
    }

    private fun hideStatus() {
        mBinding.layoutStatus.root.visibility = View.GONE
    }

}
