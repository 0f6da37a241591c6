/*
 * Shows device search results for the SPU chosen by the parent fragment and tracks how many the
 * user has selected. Rows come from the activity-scoped FiltrateProductModel and are shown by a
 * SearchDeviceAdapter. The adapter's selection listener updates selectCount, which is forwarded to
 * an optional SelectionCallback. Selection mode and limit come from the hosting
 * FiltrateProductActivity, so every adapter-based feature needs that host.
 */
package com.talbera.transaction.fragment

import android.view.View
import androidx.fragment.app.activityViewModels
import com.talbera.basic.R
import com.talbera.basic.adapter.SearchDeviceAdapter
import com.talbera.basic.bean.InstanceBean
import com.talbera.bizlibrary.adapter.BaseRvAdapter2
import com.talbera.bizlibrary.fragment.BaseViewBindingFragment
import com.talbera.libutil.uiutil.widget.ToastHelper
import com.talbera.transaction.activity.FiltrateProductActivity
import com.talbera.transaction.databinding.TransactionFragmentFiltrateInstanceSearchBinding
import com.talbera.transaction.viewmodel.FiltrateProductModel
import com.talbera.transaction.viewmodel.TransactionViewModelFactory

class FiltrateInstanceSearchFragment :
    BaseViewBindingFragment<TransactionFragmentFiltrateInstanceSearchBinding>() {

    interface SelectionCallback {
        fun onSelectCountChanged(selectCount: Int)
    }

    private var searchAdapter: SearchDeviceAdapter? = null

    /**
     * Scoped to the activity, so fragments in the same activity share this model instance.
     */
    private val viewModel by activityViewModels<FiltrateProductModel> {
        TransactionViewModelFactory(requireActivity())
    }

    private var selectionCallback: SelectionCallback? = null

    /**
     * Starts at 0, is set only by the adapter listener, and is reset to 0 in refreshData.
     */
    private var selectCount = 0

    override fun getViewBinding(): TransactionFragmentFiltrateInstanceSearchBinding =
        TransactionFragmentFiltrateInstanceSearchBinding.inflate(layoutInflater)

    override fun initView() {
        initAdapter()
    }

    override fun initObserver() = Unit

    private fun initAdapter() {
        // With any other host this returns early and searchAdapter stays null, so getSelectedItems
        // yields an empty list and selectAllDevices and setData do nothing.
        val activity = activity as? FiltrateProductActivity ?: return
        val maxSkuLimit = activity.getMaxSkuLimit()
        // Example: biz type "upgrade" gives single choice; any other value, null included, gives
        // multiple choice.
        val selectMode = if (activity.getBizType() == "upgrade") "choice_single" else "choice_multiple"
        val adapter = SearchDeviceAdapter(
            maxSkuLimit,
            selectMode,
            this,
            mutableListOf()
        )
        searchAdapter = adapter
        adapter.setOnSelectionChangeListener(object :
            BaseRvAdapter2.OnSelectionChangeListener {
            override fun onSelectAllChangeListener(selectCountTotal: Int) {
                selectCount = selectCountTotal
                notifySelectCount()
            }
        })
        mBinding.rvList.adapter = adapter
    }

    fun setSelectionCallback(callback: SelectionCallback?) {
        selectionCallback = callback
    }

    fun getSelectCount(): Int = selectCount

    /**
     * Returns a new empty list when no adapter exists.
     */
    fun getSelectedItems(): MutableList<InstanceBean> = searchAdapter?.getSelectedItems() ?: mutableListOf()

    fun selectAllDevices(isSelectAll: Boolean) {
        // The toast lambda reads the activity's max SKU limit for its message text.
        val activity = activity as? FiltrateProductActivity ?: return
        searchAdapter?.selectAllDevice(isSelectAll, "") {
            ToastHelper.show(getString(R.string.basic_selected_maximum_count, activity.getMaxSkuLimit()))
        }
    }

    fun refreshData() {
        // Calls made before the view exists are dropped, not queued, since updateResults touches
        // mBinding.
        if (!isViewInit()) return
        
        val parentHost = parentFragment as? FiltrateSearchHost
        // A parent that is not a FiltrateSearchHost, or that returns null, queries with spuId 0.
        val spuId = parentHost?.getSelectedSpuId() ?: 0L
        val results = viewModel.getSearchResults(spuId)
        
        searchAdapter?.setData(results)
        // The count is cleared after the adapter's data is replaced, and the callback then
        // receives 0.
        selectCount = 0
        notifySelectCount()
        
        updateResults(results)
    }

    // Falls back to a fresh lookup when the given results are empty, then toggles the empty state
    private fun updateResults(results: List<Any>) {
        val list = results.ifEmpty {
            val parentHost = parentFragment as? FiltrateSearchHost
            val spuId = parentHost?.getSelectedSpuId() ?: 0L
            viewModel.getSearchResults(spuId)
        }
        mBinding.apply {
            if (list.isEmpty()) {
                layoutStatus.root.visibility = View.VISIBLE
                rvList.visibility = View.GONE
                layoutStatus.tvStatusTips.text = getString(R.string.basic_no_eligible_could_phone)
                layoutStatus.ivStatusIcon.setImageResource(R.mipmap.basic_ic_status_filtrate_empty)
                layoutStatus.tvStatusFunction.visibility = View.GONE
            } else {
                layoutStatus.root.visibility = View.GONE
                rvList.visibility = View.VISIBLE
            }
        }
    }

    private fun notifySelectCount() {
        // With no callback set, the change is not reported, but getSelectCount still returns it.
        selectionCallback?.onSelectCountChanged(selectCount)
    }
}
