/*
 * Shows a paged, searchable list of sharing records of one shareType, with a manage mode for
 * selecting records and then cancelling their sharing or adding sharing time. Each refresh clears
 * the selection and asks the view model for page 1, using the host activity's queryKey and
 * shareType. Page responses come back through the observers, and updateList either replaces or
 * appends rows and records the next page for load-more. selectedItems and manageMode are read live
 * by every SharingItem through its callback. Successful cancel or add-time results trigger a new
 * refresh.
 */
package com.talbera.device.fragment

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import com.talbera.basic.DateUtil
import com.talbera.basic.bean.SharingInfoBean
import com.talbera.basic.global.GlobalData
import com.talbera.basic.global.GlobalJumpUtil
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.bizlibrary.adapter.BaseRvAdapter2
import com.talbera.bizlibrary.dialog.CommonDialog
import com.talbera.bizlibrary.fragment.BaseViewBindingFragment
import com.talbera.bizlibrary.utils.EventObserver
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.device.R
import com.talbera.device.activity.SharingManageListActivity
import com.talbera.device.adapter.SharingItem
import com.talbera.device.databinding.DeviceActivitySharingManageListBinding
import com.talbera.device.dialog.SharingAddTimeDialog
import com.talbera.device.dialog.SharingResultDialog
import com.talbera.device.viewmodel.DeviceViewModelFactory
import com.talbera.device.viewmodel.SharingModel
import com.talbera.libutil.commonutil.Clog
import com.talbera.libutil.listener.OnNotDoubleClickListener
import com.talbera.libutil.uiutil.widget.ToastHelper

/**
 * Built through newInstance, which keeps shareType in the arguments, so a fragment the system
 * recreates has it too. Each item and every list request reads it.
 */
class SharingListFragment :
    BaseViewBindingFragment<DeviceActivitySharingManageListBinding>() {

    /**
     * 共享云手机类型
     */
    private val shareType get() = requireArguments().getInt("shareType")

    /**
     * Created in initView and null before it, which is why later calls go through ?. and why
     * updateList treats a null adapter as empty.
     */
    private var adapter: BaseRvAdapter2<SharingInfoBean>? = null

    /**
     * 是否是管理模式
     */
    var manageMode = false

    /**
     * 当前页码
     */
    private var pageNo = 1

    /**
     * 选中的数据
     */
    val selectedItems = mutableListOf<SharingInfoBean>()

    /**
     * Scoped to this fragment and created on first use, which is the first observer registration
     * or list request.
     */
    private val viewModel by lazy {
        ViewModelProvider(this, DeviceViewModelFactory(this)).get(SharingModel::class.java)
    }

    companion object {
        fun newInstance(shareType: Int): SharingListFragment {
            return SharingListFragment().apply {
                // The arguments survive recreation, so the shareType getter keeps working after
                // the system restores the fragment.
                arguments = Bundle().apply { putInt("shareType", shareType) }
            }
        }
    }

    /**
     * Set in onAttach only when the host is a SharingManageListActivity; otherwise it stays null
     * and list requests send "" as the query key.
     */
    private var manageActivity: SharingManageListActivity? = null

    override fun getViewBinding(): DeviceActivitySharingManageListBinding {
        return DeviceActivitySharingManageListBinding.inflate(layoutInflater)
    }

    override fun initView() {
        adapter = object : BaseRvAdapter2<SharingInfoBean>(null) {
            override fun onCreateItem(viewType: Int): AdapterItem2<SharingInfoBean> {
                // Items hold no selection state of their own. They ask the callback for the
                // fragment's current list and mode, so a rebind always shows the latest state.
                return SharingItem(shareType, object : SharingItem.ItemCallback {
                    override fun getSelectedItems(): List<SharingInfoBean> =
                        this@SharingListFragment.selectedItems

                    // Matching is by instanceId, not object identity, so a bean reloaded after
                    // load-more still matches its earlier selection. Selecting instanceId 7 twice
                    // leaves a single entry.
                    override fun onItemSelectChanged(model: SharingInfoBean, isSelect: Boolean) {
                        val selected = this@SharingListFragment.selectedItems
                        val selectedItem =
                            selected.firstOrNull { it.instanceId == model.instanceId }
                        if (isSelect) {
                            if (selectedItem == null) {
                                selected.add(model)
                            }
                        } else if (selectedItem != null) {
                            selected.remove(selectedItem)
                        }
                        mBinding.tvSelectCount.text =
                            resources.getString(com.talbera.basic.R.string.basic_selected_item_count)
                                .format(selected.size)
                    }

                    override fun onItemClick(model: SharingInfoBean) {
                        GlobalJumpUtil.launchSharingInfo(
                            requireActivity(),
                            shareType,
                            model.instanceId
                        )
                    }

                    override fun isSelectMode(): Boolean =
                        manageMode
                })
            }
        }
        mBinding.rvList.setAdapter(adapter)
        //设置高度固定
        mBinding.rvList.setHasFixedSize(true)
        mBinding.rvList.itemAnimator = DefaultItemAnimator()
        // A pull refresh restarts from page 1. Load-more asks for whatever pageNo updateList last
        // stored.
        mBinding.refreshLayout.setOnRefreshListener {
            onRefreshListData()
        }
        mBinding.refreshLayout.setOnLoadMoreListener {
            requestPage()
        }

        // The operation bar and the selection count only appear once manage mode is switched on.
        mBinding.llOperationBar.visibility = View.GONE
        mBinding.tvSelectCount.visibility = View.GONE
        mBinding.tvSelectCount.text =
            resources.getString(com.talbera.basic.R.string.basic_selected_item_count)
                .format(selectedItems.size)

        mBinding.tvCancel.text = resources.getString(R.string.device_sharing_cancel)
        // Stays hidden until showListContent runs after a non-empty page arrives.
        mBinding.tvManage.visibility = View.GONE
        mBinding.tvManage.setOnFilterFastClickListener {
            // The host is cast to SharingManageListActivity to reach its toolbar search field,
            // which is disabled while managing and enabled again on exit.
            val baseActivity = activity as SharingManageListActivity
            manageMode = !manageMode
            if (manageMode) {
                mBinding.tvManage.text =
                    resources.getString(com.talbera.basic.R.string.basic_manage_exit)
                mBinding.llOperationBar.visibility = View.VISIBLE

                mBinding.tvSelectCount.visibility = View.VISIBLE
                baseActivity.baseViewBinding.layoutToolbar.etSearchText.isEnabled = false
            } else {
                mBinding.tvManage.text = resources.getString(com.talbera.basic.R.string.basic_manage)
                mBinding.llOperationBar.visibility = View.GONE
                mBinding.tvSelectCount.visibility = View.GONE
                baseActivity.baseViewBinding.layoutToolbar.etSearchText.isEnabled = true
            }
            // Rebinds every row so that each item reads isSelectMode again. Leaving manage mode
            // does not clear selectedItems.
            adapter?.notifyDataSetChanged()
        }

        mBinding.tvConfirm.setOnFilterFastClickListener {
            showAddTimeDialog()
        }
        mBinding.tvCancel.setOnFilterFastClickListener {
            showCancelDialog()
        }
    }

    /**
     * 取消共享二次确认弹框
     */
    private fun showCancelDialog() {
        // Nothing is sent without a selection; a toast asks the user to pick items first.
        if (selectedItems.isEmpty()) {
            ToastHelper.show(resources.getString(R.string.device_select_cloud_phone_first))
            return
        }
        CommonDialog.create {
            title = resources.getString(com.talbera.basic.R.string.basic_hint)
            description =
                resources.getString(R.string.device_sharing_cancel_tip)
                    .format(selectedItems.size)
            descriptionSecond = resources.getString(R.string.device_sharing_cancel_tip2)
            onConfirm = {
                val instanceIds = selectedItems.joinToString(",") {
                    // The ids are sent as one comma-joined string, for example "7,12".
                    it.instanceId.toString()
                }
                viewModel.cancelSharing(instanceIds)
            }
        }.show(requireActivity().supportFragmentManager)
    }

    private fun showAddTimeDialog() {
        if (selectedItems.isEmpty()) {
            ToastHelper.show(resources.getString(R.string.device_select_cloud_phone_first))
            return
        }

        // The server limit is converted to milliseconds. A value of 0 is treated below as no
        // limit.
        val serverLimitTime = GlobalData.maxShareDuration * 1000L
        val allCanAddTime = selectedItems
            .map { itemBean ->
                val canAddTime = itemBean.expTime - itemBean.shareEndTime
                Clog.d("AddSharingTime", "${itemBean.instanceName} GlobalData.severTime：${GlobalData.severTime}")
                Clog.d("AddSharingTime", "${itemBean.instanceName} itemBean.shareEndTime：${itemBean.shareEndTime}")
                Clog.d("AddSharingTime", "${itemBean.instanceName} itemBean.expTime：${itemBean.expTime}")
                Clog.d("AddSharingTime", "${itemBean.instanceName} 理论上还可以增加的共享时间：${DateUtil.getIntervalTimes(requireActivity(), canAddTime)}")
                // curTime is how long sharing still runs past the server time, and remainTime is
                // how much of the server limit is still unused.
                val curTime = itemBean.shareEndTime - GlobalData.severTime
                val remainTime = serverLimitTime - curTime
                Clog.d("AddSharingTime", "${itemBean.instanceName} 共享剩余时间：${DateUtil.getIntervalTimes(requireActivity(), curTime)}")
                Clog.d("AddSharingTime", "${itemBean.instanceName} 服务端限制下可共享的剩余时间：${DateUtil.getIntervalTimes(requireActivity(), remainTime)}")
                // With no limit, the expiry room is used; otherwise the smaller of the two. For a
                // 72h limit, a share ending 10h from now and an expTime 30h after that end:
                // remainTime = 62h, canAddTime = 30h, so 30h is used.
                val remainShowTime = if (serverLimitTime == 0L) {
                    canAddTime
                } else {
                    if (remainTime > canAddTime) canAddTime else remainTime
                }
                Clog.d("AddSharingTime", "${itemBean.instanceName} 共享剩余时间：${DateUtil.getIntervalTimes(requireActivity(), curTime)}")
                itemBean to remainShowTime
            }
            .takeIf { hasCanAddItem ->
                // 判断是否有可增加的共享时间
                hasCanAddItem.any { pair ->
                    Clog.d("AddSharingTime", "${pair.first.instanceName} 判断所有：${pair.second}")
                    // 3,600,000 ms is one hour. If no selected record can take at least an hour,
                    // the method shows a toast and stops.
                    pair.second >= 60 * 60 * 1000L
                }
            } ?: run {
            // 没有可增加的共享时间
            ToastHelper.show(resources.getString(R.string.device_select_add_sharing_error_tip))
            return
        }

        // The records are split at the one-hour mark: the first list keeps those that can be
        // extended, the second collects those that cannot.
        val canAddAllTime = allCanAddTime.filter { it.second >= 60 * 60 * 1000L }
        val invalidTimeItemBean = allCanAddTime.filter { it.second < 60 * 60 * 1000L }
        if (invalidTimeItemBean.isNotEmpty()) {
            // 有部分云手机因剩余增加的共享时间不足1小时，无法增加共享时间
            val itemNames = invalidTimeItemBean.joinToString(", ") {
                // Records under one hour are removed from the selection while their names are
                // joined, so the dialog count and the request cover only the kept ones.
                selectedItems.remove(it.first)
                it.first.instanceName
            }
            // Several rejected records get a message with their count; a single one gets a message
            // with its name.
            if (invalidTimeItemBean.size > 1) {
                ToastHelper.show(
                    resources.getString(R.string.device_add_sharing_error_tip1)
                        .format(invalidTimeItemBean.size)
                )
            } else {
                ToastHelper.show(
                    resources.getString(R.string.device_add_sharing_error_tip2)
                        .format(itemNames)
                )
            }
            mBinding.tvSelectCount.text =
                resources.getString(com.talbera.basic.R.string.basic_selected_item_count)
                    .format(selectedItems.size)
            adapter?.notifyDataSetChanged()
        }

        // 取出最小的可增加的共享时间
        val minTimeItem = canAddAllTime.minOfOrNull { it.second } ?: return

        // The dialog receives the smallest addable time among the kept records, so a chosen amount
        // fits every record. For 30h and 5h, it gets 5h.
        val sharingAddTimeDialog = SharingAddTimeDialog(minTimeItem, selectedItems.size)
        // The ids are read from selectedItems when the user confirms, after the under-hour records
        // were removed.
        sharingAddTimeDialog.setOnConfirmListener { time, timeType ->
            viewModel.addSharingTime(selectedItems.joinToString(",") { it.instanceId.toString() }, time.toLong(), timeType)
            sharingAddTimeDialog.dismiss()
        }
        sharingAddTimeDialog.show(requireActivity().supportFragmentManager)
    }

    override fun initObserver() {
        viewModel.sharingListData().observe(this, EventObserver { response ->
            val page = response.page
            // A null page is shown as the empty state, whatever the list holds.
            if (page == null) {
                showStatus(tipStr = resources.getString(R.string.device_sharing_data_empty))
                return@EventObserver
            } else {
                // On the last page load-more is closed. Otherwise the no-more flag is reset so a
                // refresh re-enables loading more.
                if (page.pageNo >= page.pageTotal) {
                    mBinding.refreshLayout.finishLoadMoreWithNoMoreData()
                } else {
                    mBinding.refreshLayout.setNoMoreData(false)
                }
                // A null list becomes an empty one, so a page-1 response still clears old rows.
                updateList(response.list ?: mutableListOf(), page.pageNo)
            }
        })

        viewModel.sharingListError().observe(this, EventObserver {
            showErrorStatus(it)
        })

        viewModel.cancelSharingSuccess().observe(this, EventObserver {
            // The refresh also clears the selection, and the global flag marks device data for
            // reloading elsewhere.
            onRefreshListData()
            GlobalData.needRefreshDevice = true
            ToastHelper.show(resources.getString(R.string.device_cancel_success))
        })

        viewModel.cancelSharingError().observe(this, EventObserver {
            ToastHelper.show(it)
        })

        viewModel.addSharingTimeResult().observe(this, EventObserver {
            if (it != null && it.failList.isNotEmpty()) {
                // selectedItems still holds the submitted records here, because the refresh that
                // clears them runs only from the dialog's callback.
                val dialog = SharingResultDialog(true, selectedItems.size, it.failList) {
                    onRefreshListData()
                }
                dialog.show(requireActivity().supportFragmentManager)
            } else {
                ToastHelper.show(resources.getString(R.string.device_add_sharing_success))
                onRefreshListData()
            }
        })

        viewModel.addSharingTimeError().observe(this, EventObserver {
            ToastHelper.show(it)
        })

    }

    /**
     * Page 1 replaces the adapter data and later pages append. pageNo then becomes the response's
     * page + 1, so after page 3 the next load-more asks for page 4.
     */
    private fun updateList(responseList: MutableList<SharingInfoBean>, pageNo: Int) {
        if (pageNo == 1) {
            adapter?.setData(responseList)
        } else {
            adapter?.addAll(responseList)
        }

        if (adapter == null || adapter?.data?.size == 0) {
            showStatus(tipStr = resources.getString(R.string.device_sharing_data_empty))
        } else {
            showListContent()
        }
        this.pageNo = pageNo + 1
    }

    /**
     * Only a resumed fragment reloads here; a non-resumed one reloads in onResume anyway.
     */
    fun loadData() {
        if (isResumed) {
            onRefreshListData()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        manageActivity = context as? SharingManageListActivity
    }

    /**
     * The selection is cleared before the request, so stale picks never outlive the data they came
     * from.
     */
    fun onRefreshListData() {
        selectedItems.clear()
        mBinding.tvSelectCount.text =
            resources.getString(com.talbera.basic.R.string.basic_selected_item_count)
                .format(selectedItems.size)

        pageNo = 1
        viewModel.loadSharingList(manageActivity?.queryKey ?: "", pageNo, shareType)
    }

    /**
     * The list reloads on every resume, including after returning from the item detail screen.
     */
    override fun onResume() {
        super.onResume()
        onRefreshListData()
    }

    /**
     * Passing null for statusImgId keeps the current icon. Both refresh and load-more are finished
     * as successful so their indicators stop.
     */
    private fun showStatus(
        statusImgId: Int? = com.talbera.bizlibrary.R.mipmap.base_ic_status_empty,
        tipStr: String
    ) {
        mBinding.layoutStatus.root.visibility = View.VISIBLE
        mBinding.layoutStatus.tvStatusFunction.visibility = View.GONE
        mBinding.layoutStatus.tvStatusTips.text = tipStr
        if (statusImgId != null) {
            mBinding.layoutStatus.ivStatusIcon.setImageResource(statusImgId)
        }
        mBinding.refreshLayout.finishRefresh(true)
        mBinding.refreshLayout.finishLoadMore(true)
    }

    /**
     * Unlike showStatus, this shows the function button as a retry that refreshes from page 1, and
     * it finishes refresh and load-more as failed.
     */
    private fun showErrorStatus(errorMsg: String) {
        mBinding.layoutStatus.root.visibility = View.VISIBLE
        mBinding.layoutStatus.tvStatusFunction.visibility = View.VISIBLE
        mBinding.layoutStatus.tvStatusTips.text = errorMsg
        mBinding.refreshLayout.finishRefresh(false)
        mBinding.refreshLayout.finishLoadMore(false)

        mBinding.layoutStatus.tvStatusFunction.setOnClickListener(object :
            OnNotDoubleClickListener() {
            override fun onNotDoubleClick(v: View) {
                onRefreshListData()
            }
        })

    }

    private fun showListContent() {
        // 类型为2时不显示管理入口
        if (shareType == 2) {
            mBinding.tvManage.visibility = View.GONE
        } else {
            mBinding.tvManage.visibility = View.VISIBLE
        }
        // Hides any earlier empty or error layout once rows exist.
        mBinding.layoutStatus.root.visibility = View.GONE

        mBinding.rvList.visibility = View.VISIBLE

        mBinding.refreshLayout.finishRefresh(true)
        mBinding.refreshLayout.finishLoadMore(true)
    }

    /**
     * Uses the same query key and shareType as onRefreshListData, but with the next page instead
     * of 1.
     */
    private fun requestPage() {
        viewModel.loadSharingList(manageActivity?.queryKey ?: "", pageNo, shareType)
    }
}
