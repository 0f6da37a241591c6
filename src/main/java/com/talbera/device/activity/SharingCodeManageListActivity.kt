/*
 * Lists share codes page by page, filtered by the search keyword, and in manage mode lets the user
 * select entries to cancel sharing or extend their share time. Loads go through
 * SharingModel.loadSharingList, and the results come back as one-shot events handled in
 * observeViewModel, which renders each page into the adapter and advances pageNo. selectedList is
 * shared by the adapter item callback, both batch actions and the result handlers. Every full
 * refresh clears selectedList and resets pageNo to 1. The list reloads on each resume, on each
 * search text change and on the base class refresh click.
 */
package com.talbera.device.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import com.talbera.basic.bean.SharingInfoBean
import com.talbera.basic.global.GlobalData
import com.talbera.basic.global.GlobalJumpUtil
import com.talbera.basic.DateUtil
import com.talbera.bizlibrary.activity.BaseSearchActivity
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.bizlibrary.adapter.BaseRvAdapter2
import com.talbera.bizlibrary.dialog.CommonDialog
import com.talbera.bizlibrary.utils.EventObserver
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.device.R
import com.talbera.device.adapter.SharingItem
import com.talbera.device.databinding.DeviceActivitySharingManageListBinding
import com.talbera.device.dialog.SharingAddTimeDialog
import com.talbera.device.dialog.SharingResultDialog
import com.talbera.device.viewmodel.DeviceViewModelFactory
import com.talbera.device.viewmodel.SharingModel
import com.talbera.libutil.commonutil.Clog
import com.talbera.libutil.uiutil.widget.ToastHelper

/**
 * 分享码管理列表页面
 */
class SharingCodeManageListActivity : BaseSearchActivity() {

    private lateinit var binding: DeviceActivitySharingManageListBinding
    /**
     * Created in initAdapter before it is attached to the RecyclerView; renderList still
     * null-checks it.
     */
    private var adapter: BaseRvAdapter2<SharingInfoBean>? = null

    // 是否管理模式
    private var manageMode = false

    // 搜索的关键词
    private var keyword = ""

    // 页码
    private var pageNo = 1

    // 选中的列表
    private val selectedList = mutableListOf<SharingInfoBean>()

    /**
     * Built on first access with DeviceViewModelFactory and scoped to this activity, so it
     * survives configuration changes.
     */
    private val viewModel: SharingModel by lazy {
        ViewModelProvider(this, DeviceViewModelFactory(this))[SharingModel::class.java]
    }

    /**
     * 显示取消分享确认对话框
     */
    private fun showCancelConfirmDialog() {
        // With nothing selected, only a hint toast is shown and no dialog is opened.
        if (selectedList.isEmpty()) {
            ToastHelper.show(resources.getString(R.string.device_select_cloud_phone_first))
        } else {
            CommonDialog.create {
                title = resources.getString(com.talbera.basic.R.string.basic_hint)
                // The %d in the template is filled with the selection count, so selecting 3 items
                // puts 3 in the message.
                val tip1 = String.format(resources.getString(R.string.device_sharing_cancel_tip), selectedList.size)
                description = tip1
                descriptionSecond = resources.getString(R.string.device_sharing_code_cancel_tip)
                // The codes are joined when the user confirms, not when the dialog opens, so they
                // reflect selectedList at that moment; the outcome arrives through
                // cancelSharingSuccess or cancelSharingError.
                onConfirm = {
                    val joinCodes = joinShareCodes(selectedList)
                    viewModel.cancelSharing(joinCodes)
                }
            }.show(supportFragmentManager)
        }
    }

    // 续费
    private fun addSharingTime() {
        if (selectedList.isEmpty()) {
            ToastHelper.show(resources.getString(R.string.device_select_cloud_phone_first))
            return
        }
        // GlobalData.maxShareDuration is multiplied by 1000 to match the millisecond timestamps
        // and the one-hour (3600000) threshold used below.
        val maxShareDuration = GlobalData.maxShareDuration * 1000L
        // Each selected item is paired with the most time, in milliseconds, that can still be
        // added to its share.
        val allowances = selectedList.map { shareItem ->
            //理论上还可以增加的共享时间 = [expTime-shareEndTime]
            var maxAddableTime: Long = shareItem.expTime - shareItem.shareEndTime
            Clog.d("AddSharingTime", "${shareItem.instanceName} GlobalData.severTime：${GlobalData.severTime}")
            Clog.d("AddSharingTime", "${shareItem.instanceName} itemBean.shareEndTime：${shareItem.shareEndTime}")
            Clog.d("AddSharingTime", "${shareItem.instanceName} itemBean.expTime：${shareItem.expTime}")
            Clog.d("AddSharingTime", "${shareItem.instanceName} 理论上还可以增加的共享时间：${DateUtil.getIntervalTimes(this@SharingCodeManageListActivity, maxAddableTime)}")

            //共享剩余时间 = [shareEndTime-severTime]
            val remainderSharedTime = shareItem.shareEndTime - GlobalData.severTime
            //保险计算，服务端限定下可分享的剩余时间
            val leftShareTime = maxShareDuration - remainderSharedTime
            Clog.d("AddSharingTime", "${shareItem.instanceName} 共享剩余时间：${DateUtil.getIntervalTimes(this@SharingCodeManageListActivity, remainderSharedTime)}")
            Clog.d("AddSharingTime", "${shareItem.instanceName} 服务端限制下可共享的剩余时间：${DateUtil.getIntervalTimes(this@SharingCodeManageListActivity, leftShareTime)}")

            // A zero limit skips the server cap; otherwise the smaller of the two caps wins.
            // Example: expTime - shareEndTime = 10 h, limit 24 h and 20 h of sharing left gives
            // leftShareTime = 4 h, so 4 h is used.
            if (maxShareDuration != 0L) {
                if (leftShareTime <= maxAddableTime) {
                    maxAddableTime = leftShareTime
                }
            }
            Clog.d("AddSharingTime", "${shareItem.instanceName} 云手机共享到期后最大还可以共享的时间1：${DateUtil.getIntervalTimes(this@SharingCodeManageListActivity, maxAddableTime)}")
            Pair(shareItem, maxAddableTime)
        }
        if (allowances.isEmpty()) {
            ToastHelper.show(resources.getString(R.string.device_select_add_sharing_error_tip2))
            return
        }
        // The loop stops at the first item with at least an hour and handles the whole batch
        // before returning. If no item qualifies, it falls through to the error toast at the end.
        for ((item, duration) in allowances) {
            Clog.d("AddSharingTime", "${item.instanceName} 判断所有：${duration}")
            if (duration >= 3600000L) {
                //新增共享时长 需大于1小时
                val filter = allowances.filter { (_, duration) -> duration >= 3600000L }
                // Items under one hour are dropped from selectedList as a side effect of the
                // joinToString lambda below, so the dialog count and the request cover only
                // qualifying items.
                val errorList = allowances.filter { (_, duration) -> duration < 3600000L }
                if (errorList.isNotEmpty()) {
                    val message = errorList.joinToString(", ") { selectedList.remove(it.first); "${it.first.instanceName}" }
                    // Several rejected items are reported by count; a single one is reported by
                    // its instance name.
                    if (errorList.size > 1) {
                        val tip1 = String.format(resources.getString(R.string.device_add_sharing_error_tip1), errorList.size)
                        ToastHelper.show(tip1)
                    } else {
                        val tip2 = String.format(resources.getString(R.string.device_add_sharing_error_tip2), message)
                        ToastHelper.show(tip2)
                    }
                }
                // Refreshes the counter because selectedList may have just shrunk.
                binding.tvSelectCount.text = String.format(resources.getString(com.talbera.basic.R.string.basic_selected_item_count), selectedList.size)
                // The smallest allowance among the qualifying items caps the dialog so that any
                // chosen time fits every item; allowances of 5 h and 2 h give 2 h.
                val minDuration = filter.minOfOrNull { it.second } ?: return
                val dialog = SharingAddTimeDialog(minDuration, selectedList.size)
                // The request uses the codes in selectedList at confirm time; the result is
                // handled by the addSharingTimeResult observer.
                dialog.setOnConfirmListener { duration, addTimeType ->
                    viewModel.addSharingTime(joinShareCodes(selectedList), duration.toLong(), addTimeType)
                    dialog.dismiss()
                }
                dialog.show(supportFragmentManager)
                return
            }
        }
        // Reached when every selected item has less than one hour left to add.
        ToastHelper.show(resources.getString(R.string.device_select_add_sharing_error_tip2))
    }

    private fun joinShareCodes(selectCodeList: List<SharingInfoBean>): String {
        // Joins the share codes with commas, for example "A1,B2", in list order.
        return selectCodeList.joinToString(",") { it.shareCode }
    }

    private fun initAdapter() {
        adapter = object : BaseRvAdapter2<SharingInfoBean>(null) {
            override fun onCreateItem(viewType: Int): AdapterItem2<SharingInfoBean> {
                // The callback hands the live selectedList to each item, so rows can draw their
                // checked state from it.
                return SharingItem(3, object : SharingItem.ItemCallback {
                    override fun getSelectedItems(): MutableList<SharingInfoBean> {
                        return selectedList
                    }

                    override fun onItemSelectChanged(model: SharingInfoBean, isSelect: Boolean) {
                        // Matching is by instanceId rather than object identity, so a re-fetched
                        // bean for the same instance is treated as already selected and never
                        // added twice.
                        val selectItem = selectedList.firstOrNull { it.instanceId == model.instanceId }
                        if (isSelect) {
                            if (selectItem == null) {
                                selectedList.add(model)
                            }
                        } else {
                            if (selectItem != null) {
                                selectedList.remove(selectItem)
                            }
                        }
                        binding.tvSelectCount.text = String.format(resources.getString(com.talbera.basic.R.string.basic_selected_item_count), selectedList.size)
                    }

                    override fun onItemClick(model: SharingInfoBean) {
                        // Opens the detail screen for the instance; onResume reloads this list
                        // when the user comes back.
                        GlobalJumpUtil.launchSharingInfo(this@SharingCodeManageListActivity, 3, model.instanceId)
                    }

                    // Read while items bind, which is why toggling manage mode calls
                    // notifyDataSetChanged.
                    override fun isSelectMode(): Boolean {
                        return manageMode
                    }
                })
            }
        }
    }

    private fun observeViewModel() {
        // Both finish calls are made because either a pull-to-refresh or a load-more may have
        // started this load.
        viewModel.sharingListData().observe(this, EventObserver { data ->
            binding.refreshLayout.finishRefresh(true)
            binding.refreshLayout.finishLoadMore(true)
            if (data.page != null) {
                val page = data.page!!
                // Once the current page reaches pageTotal, load-more is disabled; otherwise it is
                // re-enabled, which clears an earlier no-more state after a refresh.
                if (page.pageNo >= page.pageTotal) {
                    binding.refreshLayout.finishLoadMoreWithNoMoreData()
                } else {
                    binding.refreshLayout.setNoMoreData(false)
                }
                // A null list is rendered as an empty one.
                renderList(data.list ?: arrayListOf(), page.pageNo)
            } else {
                // A response without page info shows the empty state and leaves the adapter
                // contents untouched.
                loadEmpty(null, resources.getString(R.string.device_sharing_data_empty))
            }
        })
        viewModel.sharingListError().observe(this, EventObserver { msg ->
            loadFail(null, msg)
            // Passing false marks the refresh and the load-more as failed.
            binding.refreshLayout.finishRefresh(false)
            binding.refreshLayout.finishLoadMore(false)
        })
        viewModel.addSharingTimeResult().observe(this, EventObserver { data ->
            if (data != null && data.failList.isNotEmpty()) {
                val dialog = SharingResultDialog(true, selectedList.size, data.failList) {
                    onRefreshListData()
                }
                dialog.show(supportFragmentManager)
            } else {
                ToastHelper.show(resources.getString(R.string.device_add_sharing_success))
                // Each entry becomes "name,code,endTime", and entries are separated by ";", for
                // example "a,c1,t1;b,c2,t2". A null result gives a null string.
                val copyString = data?.successList?.joinToString(";") { "${it.instanceName},${it.shareCode},${it.shareEndTime}" }
                Clog.d("SharingCodeManageListActivity", "copyString:${copyString}")
                val mClipData = ClipData.newPlainText("text", copyString)
                val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(mClipData)
                onRefreshListData()
            }
        })
        viewModel.cancelSharingSuccess().observe(this, EventObserver {
            onRefreshListData()
            // Sets GlobalData.needRefreshDevice after a successful cancel.
            GlobalData.needRefreshDevice = true
            ToastHelper.show(resources.getString(R.string.device_cancel_success))
        })
        viewModel.cancelSharingError().observe(this, EventObserver { msg ->
            ToastHelper.show(msg)
        })
        viewModel.addSharingTimeError().observe(this, EventObserver { msg ->
            ToastHelper.show(msg)
        })
    }

    private fun renderList(responseList: MutableList<SharingInfoBean>?, pageCurrent: Int) {
        // Page 1 replaces the data and later pages are appended.
        if (pageCurrent == 1) {
            adapter?.setData(responseList)
        } else {
            adapter?.addAll(responseList)
        }
        // The empty state shows when the adapter is missing or holds zero items; a null data list
        // falls to loadSuccess.
        if (adapter == null || (adapter!!.data != null && adapter!!.data!!.size == 0)) {
            loadEmpty(null, resources.getString(R.string.device_sharing_data_empty))
        } else {
            loadSuccess()
        }
        // Sets the next page to request; after page 2 renders, load-more asks for page 3.
        pageNo = pageCurrent + 1
    }

    private fun initView() {
        // 初始化Adapter
        initAdapter()
        binding.rvList.setHasFixedSize(true)
        binding.rvList.itemAnimator = DefaultItemAnimator()
        // 设置下拉刷新以及加载更多的监听
        binding.refreshLayout.setOnRefreshListener {
            Clog.d("OrderListActivity", "SmartRefreshLayout.setOnRefreshListener:Refresh")
            onRefreshListData()
        }
        binding.refreshLayout.setOnLoadMoreListener {
            onXRefreshLoadMore()
        }
        // 设置Adapter
        binding.rvList.adapter = adapter
        // The screen starts outside manage mode, with the operation bar and the selection count
        // hidden.
        binding.llOperationBar.visibility = View.GONE
        binding.tvConfirm.visibility = View.GONE
        binding.tvCancel.text = resources.getString(R.string.device_sharing_cancel_code)
        binding.tvSelectCount.visibility = View.GONE
        binding.tvSelectCount.text = String.format(resources.getString(com.talbera.basic.R.string.basic_selected_item_count), selectedList.size)

        binding.tvManage.setOnFilterFastClickListener {
            // Search is disabled while managing, since any text change triggers a refresh that
            // clears the selection.
            manageMode = !manageMode
            if (manageMode) {
                binding.tvManage.text = resources.getString(com.talbera.basic.R.string.basic_manage_exit)
                binding.llOperationBar.visibility = View.VISIBLE
                binding.tvSelectCount.visibility = View.VISIBLE
                baseViewBinding.layoutToolbar.etSearchText.isEnabled = false
            } else {
                binding.tvManage.text = resources.getString(com.talbera.basic.R.string.basic_manage)
                binding.llOperationBar.visibility = View.GONE
                binding.tvSelectCount.visibility = View.GONE
                baseViewBinding.layoutToolbar.etSearchText.isEnabled = true
            }
            // Rebinds all rows so they pick up the new isSelectMode value.
            adapter?.notifyDataSetChanged()
        }
        binding.tvConfirm.setOnFilterFastClickListener {
            addSharingTime()
        }
        binding.tvCancel.setOnFilterFastClickListener {
            showCancelConfirmDialog()
        }
    }

    private fun onRefreshListData() {
        // The selection is cleared because the list reloads from page 1 and the previously
        // selected beans may no longer be shown.
        selectedList.clear()
        binding.tvSelectCount.text = String.format(resources.getString(com.talbera.basic.R.string.basic_selected_item_count), selectedList.size)
        pageNo = 1
        viewModel.loadSharingList(keyword, pageNo)
    }

    private fun onXRefreshLoadMore() {
        // Uses the pageNo left by the last renderList; before any page renders, it is still 1.
        viewModel.loadSharingList(keyword, pageNo)
    }

    override fun clickRefresh() {
        super.clickRefresh()
        // Also reloads the list when the base class refresh is clicked.
        onRefreshListData()
    }

    override fun getContentLayout(): View {
        return binding.root
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Clog.d("Sharing", "SharingManageActivity onCreate")
        // getContentLayout reads the lateinit binding, so binding is assigned before
        // super.onCreate runs.
        binding = DeviceActivitySharingManageListBinding.inflate(layoutInflater)
        super.onCreate(savedInstanceState)
        // 设置标题
        setTitleBar(R.string.device_sharing_code_manage, R.string.device_hint_search, com.talbera.basic.R.string.basic_clear)
        // 初始化相关View
        initView()
        // 订阅ViewModel
        observeViewModel()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first one after onCreate, so the list always reloads
        // from page 1.
        onRefreshListData()
    }

    override fun textChanged(text: String) {
        super.textChanged(text)
        // The keyword is stored so that later load-more requests use the same filter.
        keyword = text
        onRefreshListData()
    }
}
