package com.talbera.device.fragment

import androidx.recyclerview.widget.LinearLayoutManager
import com.talbera.basic.bean.ApiResultPage
import com.talbera.basic.bean.InstanceBean
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.bizlibrary.adapter.BaseRvAdapter2
import com.talbera.bizlibrary.databinding.BaseFragmentListBinding
import com.talbera.bizlibrary.fragment.BaseViewBindingFragment
import com.talbera.device.adapter.PadListItem
import com.talbera.device.helper.PlayerHelper
import com.talbera.libutil.uiutil.LifeCycleChecker

/**
 * The list view of the device tab: one row a cloud phone, pulled down to refresh, loaded a page
 * more at the bottom.
 */
class PadListFragment : BaseViewBindingFragment<BaseFragmentListBinding>() {
    private var deviceFragment: DeviceFragment? = null
    private var adapter: BaseRvAdapter2<InstanceBean>? = null

    override fun getViewBinding(): BaseFragmentListBinding = BaseFragmentListBinding.inflate(layoutInflater)

    fun setDeviceFragment(fragment: DeviceFragment) {
        deviceFragment = fragment
    }

    override fun initView() {
        adapter = object : BaseRvAdapter2<InstanceBean>(deviceFragment?.instanceList?.toMutableList()) {
            override fun onCreateItem(viewType: Int): AdapterItem2<InstanceBean> = PadListItem(object : PadListItem.ItemCallback {
                override fun onItemClick(instanceBean: InstanceBean) {
                    deviceFragment?.let { PlayerHelper.enterPlayer(it, instanceBean, "") }
                }

                override fun onManageClick(instanceBean: InstanceBean) {
                    deviceFragment?.showDeviceManageDialog(instanceBean)
                }
            })
        }
        mBinding.rvList.layoutManager = LinearLayoutManager(activity)
        mBinding.rvList.adapter = adapter
        // A pull keeps the scroll position and shows no loading dialog.
        mBinding.refreshLayout.setOnRefreshListener { deviceFragment?.refreshDeviceData(true, false) }
        mBinding.refreshLayout.setOnLoadMoreListener { deviceFragment?.loadInstances() }
    }

    override fun initObserver() {
    }

    fun scrollToTop() {
        mBinding.rvList.scrollToPosition(0)
    }

    /**
     * Shows the loaded phones. A null page is a failed load: what is shown stays. Page 1 goes back
     * to the top unless the position is to be kept.
     */
    fun onPadListLoaded(isKeepPosition: Boolean, instances: List<InstanceBean>, page: ApiResultPage?) {
        if (!LifeCycleChecker.isFragmentSurvival(this)) return
        mBinding.refreshLayout.finishRefresh(page != null)
        if (page == null) {
            mBinding.refreshLayout.finishLoadMore(false)
            return
        }
        mBinding.refreshLayout.finishLoadMore(true)
        if (page.pageNo >= page.pageTotal) {
            mBinding.refreshLayout.finishLoadMoreWithNoMoreData()
        } else {
            mBinding.refreshLayout.setNoMoreData(false)
        }
        adapter?.setData(instances)
        if (page.pageNo == 1 && !isKeepPosition) scrollToTop()
    }

    /** Rows whose phone was updated in the device tab's list. */
    fun updateItems(positions: List<Int>) {
        val instances = deviceFragment?.instanceList ?: return
        val adapter = adapter ?: return
        positions.forEach {
            adapter.data[it] = instances[it]
            adapter.notifyItemChanged(it)
        }
    }
}
