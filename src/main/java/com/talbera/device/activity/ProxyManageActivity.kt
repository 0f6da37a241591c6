/*
 * Shows the user's proxy IPs as a paged list that the user can search and filter, and lets them
 * act on the proxies one at a time or in batches. Each request is built from the current search
 * text, the filter values and pageNo, and is sent through ProxyIpViewModel. The answers come back
 * through LiveData observers: onListResult records totalPages and hands each page to onPageLoaded,
 * which fills the adapter, updates the selection and may request the next page. In manage mode the
 * selection is kept in selectedProxies across pages, keyed by proxyIpId. selectAllState drives a
 * select-all that loads every remaining page, while the operating flag blocks a second select-all.
 * Batch connectivity checks write into checkStatuses, which the list rows read when they are
 * drawn.
 */
package com.talbera.device.activity

import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import com.talbera.basic.R
import com.talbera.basic.adapter.ProxyIpItem
import com.talbera.basic.bean.ApiResultList
import com.talbera.basic.bean.PopupItemBean
import com.talbera.basic.bean.ProxyCheckStatus
import com.talbera.basic.bean.ProxyDeleteResultBean
import com.talbera.basic.bean.ProxyIpBean
import com.talbera.basic.bean.ProxyRegionBean
import com.talbera.basic.bean.ProxyRegionInfoBean
import com.talbera.basic.bean.ProxyReqBean
import com.talbera.basic.dialog.ModifyNameDialog
import com.talbera.basic.global.GlobalData
import com.talbera.basic.global.GlobalJumpUtil
import com.talbera.basic.widget.FilterPopupWindow
import com.talbera.bizlibrary.activity.BaseSearchActivity
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.bizlibrary.adapter.BaseRvAdapter2
import com.talbera.bizlibrary.dialog.CommonDialog
import com.talbera.bizlibrary.utils.EventObserver
import com.talbera.bizlibrary.utils.SystemPrintUtil
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.device.databinding.DeviceActivityProxyManageBinding
import com.talbera.device.dialog.ProxyFiltrateDialog
import com.talbera.device.utils.ProxyCheckHelper
import com.talbera.device.viewmodel.DeviceViewModelFactory
import com.talbera.device.viewmodel.ProxyIpViewModel
import com.talbera.libutil.commonutil.Clog
import com.talbera.libutil.sys.InputMethodUtil
import com.talbera.libutil.uiutil.widget.ToastHelper
import com.scwang.smart.refresh.layout.api.RefreshLayout

/**
 * 代理IP List
 */
class ProxyManageActivity : BaseSearchActivity() {
    /**
     * NONE means no select-all is active. LOADING_ALL means select-all was clicked and further
     * pages are still being fetched, and each page is added to the selection as it arrives.
     * ALL_SELECTED means every page has been loaded, and later pages after page 1 are selected
     * automatically. Unchecking any row returns the state to NONE.
     */
    enum class SelectAllState {
        NONE,
        LOADING_ALL,
        ALL_SELECTED
    }

    private lateinit var binding: DeviceActivityProxyManageBinding
    /**
     * The ViewModel is created on first use, which is observeViewModel in onCreate, after binding
     * and super.onCreate have run.
     */
    private val viewModel by lazy { createViewModel(this) }


    // ==================== 状态标志 ====================
    private var filterLeftTime: Long = 0
    /**
     * A source of 0, a left-time of 0 and an empty regionName together mean "not filtered".
     * updateFiltrateStyle and the empty-state choice test these same values.
     */
    private var filterSource: Int = 0
    private var searchText: String = ""



    /**
     * Set when a select-all starts loading pages and cleared when the chain ends, an empty page
     * result arrives or a load fails. While it is set, onSelectAllClicked returns at once and the
     * select-all control is dimmed.
     */
    private var operating: Boolean = false

    // ==================== UI状态 ====================
    var manageMode: Boolean = false
        private set
    /**
     * Copied from the latest response's pageTotal. It stays 0 until the first page arrives, and
     * pruneSelectionAfterLoad skips its work while it is 0 or less.
     */
    private var totalPages = 0



    // ==================== 菜单 ====================
    private var manageMenu: FilterPopupWindow? = null
    /**
     * Both popups are kept in fields so that a tap while one is already showing is ignored.
     */
    private var renewMenu: FilterPopupWindow? = null

    // ==================== 分页状态 ====================
    private var pageNo = 1

    // ==================== 批量选择状态 ====================
    var selectAllState = SelectAllState.NONE
        private set

    // 跨页选中的代理列表（取消全选/取消勾选时清除）
    val selectedProxies = mutableListOf<ProxyIpBean>()

    // ==================== 检测状态缓存 ====================
    val checkStatuses = mutableMapOf<Long, ProxyCheckStatus>()

    // ==================== 地区数据 ====================
    private var regionName: String = ""
    /**
     * Filled from regionLiveData and passed to the filter dialog. It stays empty until loadRegions
     * answers.
     */
    private var regionInfos: List<ProxyRegionInfoBean> = ArrayList()
    // ==================== Adapter ====================
    private var adapter: BaseRvAdapter2<ProxyIpBean>? = null
    override fun getContentLayout(): View {
        return binding.root
    }

    /**
     * The toolbar's function icon opens the proxy task list.
     */
    override fun clickFunction() {
       GlobalJumpUtil.launchProxyTaskList(this)
    }

    /**
     * Reloads from page 1 after the base class has handled the refresh.
     */
    override fun clickRefresh() {
        super.clickRefresh()
        onRefreshListData()
    }

    /**
     * Every keyword change is stored for buildProxyReq and reloads the list from page 1.
     */
    override fun textChanged(text: String) {
        super.textChanged(text)
        searchText = text
        onRefreshListData()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Inflated before super.onCreate so that getContentLayout already has a view if the base
        // class asks for it there.
        binding = DeviceActivityProxyManageBinding.inflate(layoutInflater)
        super.onCreate(savedInstanceState)
        setTitleBar(
            R.string.basic_proxy_ip,
            com.talbera.device.R.string.device_proxy_ip_hint,
            R.string.basic_clear,
            com.talbera.device.R.mipmap.device_ic_proxy_task,
        )
        // The adapter and views are built first, then the observers are registered, and only then
        // are the region and list requests started, so their answers find a place to land.
        initView()
        observeViewModel()
        getProxyViewModel().loadRegions()
        onRefreshListData()
    }

    private fun initView() {
        // 代理IP订阅开关
        val var_proxy_Ip_checkstand_switch =
            resources.getBoolean(com.app.biz_variety.R.bool.var_proxy_ip_checkstand_switch)
        // A boolean resource shows or hides the subscription and renew buttons together.
        if (var_proxy_Ip_checkstand_switch) {
            binding.tvIpSubscription.visibility = View.VISIBLE
            binding.tvIpRenew.visibility = View.VISIBLE
        } else {
            binding.tvIpSubscription.visibility = View.GONE
            binding.tvIpRenew.visibility = View.GONE
        }
        initAdapter()

        binding.rvList.setHasFixedSize(true)
        binding.rvList.itemAnimator = DefaultItemAnimator()

        // At start every filter value is empty, so the filter button gets the neutral colour.
        updateFiltrateStyle()

        // 绑定点击事件
        bindClickListeners()
    }

    /**
     * Rows hold no selection, mode or check state of their own. Each row asks these callbacks,
     * which read the activity's fields, so every change to those fields must be followed by a
     * notify call before it appears on screen.
     */
    private fun initAdapter() {
        adapter = object : BaseRvAdapter2<ProxyIpBean>(null) {
            override fun onCreateItem(viewType: Int): AdapterItem2<ProxyIpBean> {
                return ProxyIpItem(object : ProxyIpItem.ItemCallback {
                    override fun isSelected(bean: ProxyIpBean): Boolean {
                        // Rows are matched by proxyIpId rather than by object, because
                        // replaceWithRefreshed swaps newer bean instances into the selection.
                        return selectedProxies.any { it.proxyIpId == bean.proxyIpId }
                    }

                    override fun onItemSelected(bean: ProxyIpBean, selected: Boolean) {
                        if (selected) {
                            // The check keeps one entry per proxyIpId, which the delete count and
                            // the 200-item bind cap rely on.
                            if (selectedProxies.none { it.proxyIpId == bean.proxyIpId }) selectedProxies.add(
                                bean
                            )
                        } else {
                            selectedProxies.removeAll { it.proxyIpId == bean.proxyIpId }
                            // Unchecking any row cancels select-all. During LOADING_ALL this also
                            // stops the page chain after the page already in flight, because
                            // onPageLoaded only requests more pages in LOADING_ALL.
                            if (selectAllState != SelectAllState.NONE) {
                                selectAllState = SelectAllState.NONE
                                refreshSelectAllCheckbox()
                            }
                        }
                        updateSelectedCount()
                    }

                    override fun isManageMode(): Boolean = manageMode
                    // Proxies that have never been checked show NONE.
                    override fun getCheckStatus(bean: ProxyIpBean): ProxyCheckStatus {
                        return checkStatuses[bean.proxyIpId] ?: ProxyCheckStatus.NONE
                    }

                    override fun clickDetails(bean: ProxyIpBean, view: View) {
                        // A source of 0 gets the rename/renew menu, and every other source gets
                        // the edit/delete menu.
                        if (bean.source == 0) {
                            showRenewMenu(bean, view)
                        } else {
                            showManageMenu(bean, view)
                        }
                    }
                })
            }
        }
        binding.rvList.adapter = adapter
    }

    private fun bindClickListeners() {
        // Pull-to-refresh restarts at page 1. Load-more asks for pageNo, which onPageLoaded has
        // already moved past the last loaded page.
        binding.refreshLayout.setOnRefreshListener { onPullRefresh(it) }
        binding.refreshLayout.setOnLoadMoreListener { onPullLoadMore(it) }

        binding.tvIpAdd.setOnFilterFastClickListener { onAddClick(it) }
        binding.tvIpSubscription.setOnFilterFastClickListener { onSubscriptionClick(it) }
        binding.tvIpRenew.setOnFilterFastClickListener { onRenewClick(it) }
        binding.tvManage.setOnFilterFastClickListener { onManageClick(it) }
        binding.tvFiltrate.setOnFilterFastClickListener { onFiltrateClick(it) }
        binding.tvDelete.setOnFilterFastClickListener { onDeleteClick(it) }
        binding.tvUnbind.setOnFilterFastClickListener { onUnbindClick(it) }
        binding.tvBind.setOnFilterFastClickListener { onBindClick(it) }
        binding.llAllCheck.setOnFilterFastClickListener { onAllCheckClick(it) }
        binding.llDetect.setOnFilterFastClickListener { onDetectClick(it) }
    }

    private fun onPullRefresh(refreshLayout: RefreshLayout) {
        Clog.d("ProxyManageActivity", "SmartRefreshLayout.setOnRefreshListener:Refresh")
        onRefreshListData()
    }

    private fun onPullLoadMore(refreshLayout: RefreshLayout) {
        onXRefreshLoadMore()
    }

    private fun onAddClick(it: View) {
       GlobalJumpUtil.launchProxyRedact(this, null)
    }

    private fun onSubscriptionClick(it: View) {
       GlobalJumpUtil.launchSubscriptionIp(this)
    }

    private fun onRenewClick(it: View) {
        //续费（筛选IP）
      GlobalJumpUtil.launchFiltrateIp(this)
    }

    private fun onManageClick(it: View) {
        toggleManageMode()
    }

    private fun onFiltrateClick(it: View) {
        // The dialog opens with the current filter values and regions. Its callback replaces all
        // three values, restyles the button and reloads from page 1. The selection is not cleared
        // here; pruneSelectionAfterLoad trims it once the new list is complete.
        ProxyFiltrateDialog.create(regionInfos, filterSource, filterLeftTime, regionName) {
            filterSource = it.source
            filterLeftTime = it.leftTimeLt
            regionName = it.regionName
            Clog.d("ProxyManageActivity", "filtrateRegionName:" + regionName)

            updateFiltrateStyle()
            onRefreshListData()
        }.show(supportFragmentManager, "ProxyFiltrateDialog")
    }

    /**
     * Deletes the whole selection across pages, not only the rows on screen.
     */
    private fun onDeleteClick(it: View) {
        if (selectedProxies.isEmpty()) {
            // 请先选择代理IP
            ToastHelper.show(resources.getString(com.talbera.device.R.string.device_select_proxy_first))
            return
        }

        val dialog = CommonDialog.create {
            title = resources.getString(R.string.basic_hint)
            description =
                resources.getString(com.talbera.device.R.string.device_delete_proxy_confirm) + " (" + selectedProxies.size + ")"
            descriptionSecond = resources.getString(com.talbera.device.R.string.device_delete_proxy_notice)
                // The ids are sent comma-joined. selectedProxies.size goes along as the requested
                // count, so that onDeleteResult can work out failures: with 5 requested and 3 in
                // successList, the partial toast reports 3 and 2.
                onConfirm = {
                    // like "123,456,789"
                    val ids = selectedProxies.map { it.proxyIpId }.toSet().joinToString(",")
                    getProxyViewModel().deleteProxy(ids, selectedProxies.size)
                }
            }
        dialog.show(supportFragmentManager)
    }

    private fun onUnbindClick(it: View) {
        if (selectedProxies.isEmpty()) {
            ToastHelper.show(resources.getString(com.talbera.device.R.string.device_select_proxy_first))
            return
        }

        // 解绑前过滤掉 bindInstanceCount==0 的代理
        val toUnbind = selectedProxies.filter { it.bindInstanceCount > 0 }
        if (toUnbind.isEmpty()) {
            ToastHelper.show(resources.getString(com.talbera.device.R.string.device_proxy_unbind_no_instance))
            return
        }
        if (toUnbind.size != selectedProxies.size) {
            ToastHelper.show(resources.getString(com.talbera.device.R.string.device_proxy_unbind_no_instance_filtered))
        }
        GlobalJumpUtil.launchProxyUnbind(this, toUnbind.toList())
    }

    private fun onBindClick(it: View) {
        if (selectedProxies.isEmpty()) {
            ToastHelper.show(resources.getString(com.talbera.device.R.string.device_select_proxy_first))
            return
        }

        // 批量绑定 最多允许200个代理
        val toBindProxies: List<ProxyIpBean>
        // When more than the cap is selected, the first 200 in selection order are used. For
        // example, 250 selected gives 200 sent plus a toast.
        if (selectedProxies.size > MAX_PROXY_BATCH_BIND_COUNT) {
            ToastHelper.show(resources.getString(com.talbera.device.R.string.device_proxy_bind_max_filtered))
            toBindProxies = selectedProxies.take(MAX_PROXY_BATCH_BIND_COUNT).toList()
        } else {
            toBindProxies = selectedProxies.toList()
        }
       GlobalJumpUtil.launchProxyBatchBind(this, toBindProxies)
    }

    private fun onAllCheckClick(it: View) {
        onSelectAllClicked()
    }

    private fun onDetectClick(it: View) {
        checkSelectedProxies()
    }

    /**
     * Flips the mode, applies the matching view state and redraws every row so the checkboxes
     * appear or disappear.
     */
    private fun toggleManageMode() {
        manageMode = !manageMode
        if (manageMode) {
            enterManageMode()
        } else {
            exitManageMode()
        }
        adapter?.notifyDataSetChanged()
    }

    private fun enterManageMode() {
        binding.tvManage.text = resources.getString(R.string.basic_manage_exit)
        binding.llOperationBar.visibility = View.VISIBLE
        binding.llAllCheck.visibility = View.VISIBLE
        updateAllCheckEnabled()
        // Search and filter are disabled while selecting, so the query cannot change and reload
        // the list under the current selection.
        setToolbarSearchEnabled(false)
        updateSelectedCount()
    }

    /**
     * Leaving manage mode clears the selection and select-all and ends any select-all operation.
     * Because the state becomes NONE, a page chain in flight stops after its current page.
     */
    private fun exitManageMode() {
        // 完成状态
        finishOperating()
        // 管理
        binding.tvManage.text = resources.getString(R.string.basic_manage)
        binding.llOperationBar.visibility = View.GONE
        binding.llAllCheck.visibility = View.GONE
        setToolbarSearchEnabled(true)
        selectedProxies.clear()
        selectAllState = SelectAllState.NONE
        refreshSelectAllCheckbox()
        adapter?.notifyDataSetChanged()
        updateSelectedCount()
    }

    private fun refreshSelectAllCheckbox() {
        // The checkbox shows as checked both while pages are still loading and once all are
        // selected.
        binding.cbAllCheck.isChecked = selectAllState != SelectAllState.NONE
    }

   private fun onSelectAllClicked() {
        // A second click is ignored until the current select-all load has finished.
        if (operating) return

        beginOperating()
        // startLoadAll is true only when a page request was started. In that case operating is
        // cleared later, by updateLoadingAllState, onListFail or an empty result, instead of at
        // the end of this method.
        val startLoadAll = if (selectAllState == SelectAllState.NONE) {
            // 全选：先选中当前已加载的部分，再递归后续页
            addDisplayedToSelection()
            selectAllState = SelectAllState.LOADING_ALL
            // pageNo is the next page to request. With 3 pages and page 1 loaded, 2 <= 3 starts
            // the chain. With all 3 loaded, pageNo is 4 and the state goes straight to
            // ALL_SELECTED. Before any page has arrived, 1 <= 0 is false, so the state also
            // becomes ALL_SELECTED.
            if (pageNo <= totalPages) {
                onXRefreshLoadMore()
                true
            } else {
                selectAllState = SelectAllState.ALL_SELECTED
                false
            }
        } else {
            // 取消全选
            selectedProxies.clear()
            selectAllState = SelectAllState.NONE
            false
        }

        refreshSelectAllCheckbox()
        adapter?.notifyDataSetChanged()
        updateSelectedCount()
        if (!startLoadAll) finishOperating()
    }

    fun updateSelectedCount() {
        binding.tvSelectedCount.text =
            String.format(resources.getString(R.string.basic_selected_options_count), selectedProxies.size)
    }

    private fun updateAllCheckEnabled() {
        // Enabled only in manage mode, while the select-all row is visible and no select-all load
        // is running. When disabled it is dimmed to 0.4 alpha.
        val enabled = manageMode && binding.llAllCheck.visibility == View.VISIBLE && !operating
        binding.llAllCheck.isEnabled = enabled
        binding.llAllCheck.isClickable = enabled
        binding.llAllCheck.alpha = if (enabled) 1f else 0.4f
    }

    private fun beginOperating() {
        operating = true
        updateAllCheckEnabled()
    }

    private fun finishOperating() {
        // Calling it when nothing is running does nothing, so the several paths that end an
        // operation may all call it.
        if (!operating) return
        operating = false
        updateAllCheckEnabled()
    }

    private fun setToolbarSearchEnabled(enabled: Boolean) {
        val toolbar = baseViewBinding.layoutToolbar
        // 管理态进入时保证搜索视图回到"未搜索"形态
        if (!enabled) {
            toolbar.etSearchText.visibility = View.GONE
            toolbar.tvClear.visibility = View.GONE
            toolbar.ivSearch.visibility = View.VISIBLE
            toolbar.tvTitle.visibility = View.VISIBLE
            toolbar.tvFunction.visibility = View.VISIBLE
            toolbar.etSearchText.clearFocus()
            InputMethodUtil.hideActivitySoftInput(this)
        }
        toolbar.ivSearch.isEnabled = enabled
        toolbar.rlSearchLayout.isEnabled = enabled
        toolbar.etSearchText.isEnabled = enabled
        toolbar.tvClear.isEnabled = enabled
        toolbar.ivClose.isEnabled = enabled
        toolbar.ivSearch.alpha = if (enabled) 1f else 0.4f

        // 筛选按钮
        binding.tvFiltrate.isEnabled = enabled
        binding.tvFiltrate.alpha = if (enabled) 1f else 0.4f
        // Re-applies the filter colour and icon after the enabled state and alpha have changed.
        updateFiltrateStyle()
    }

    // ==================== 检测 ====================

    private fun checkSelectedProxies() {
        // The check covers the whole cross-page selection, including proxies not currently
        // displayed.
        if (selectedProxies.isEmpty()) {
            // "请先选择代理IP"
            ToastHelper.show(resources.getString(com.talbera.device.R.string.device_select_proxy_first))
            return
        }

        // The helper reports which ids it queued and which it left out, then calls onResult once
        // for each finished proxy.
        val batch = ProxyCheckHelper.checkProxyBatch(
            selectedProxies,
            object : ProxyCheckHelper.BatchCheckCallback {
                override fun onResult(
                    index: Int,
                    total: Int,
                    result: ProxyCheckHelper.CheckResult
                ) {
                    // A result without an id is ignored.
                    val proxyId = result.id?.toLong() ?: return
                    // A proxy counts as NORMAL only when it is both connected and authenticated.
                    // Otherwise it is TIMEOUT if it timed out, and ABNORMAL for any other failure.
                    val status = when {
                        result.isConnected && result.isAuthValid -> ProxyCheckStatus.NORMAL
                        result.isTimeout -> ProxyCheckStatus.TIMEOUT
                        else -> ProxyCheckStatus.ABNORMAL
                    }
                    checkStatuses[proxyId] = status

                    // 局部刷新
                    val pos = adapter?.data?.indexOfFirst { it.proxyIpId == proxyId } ?: -1
                    if (pos >= 0) {
                        adapter?.notifyItemChanged(pos)
                    }
                }

                override fun onComplete(results: List<ProxyCheckHelper.CheckResult>) {
                    if (results.isEmpty()) return
                    val okCount = results.count { it.isConnected && it.isAuthValid }
                }
            }
        )

        // Some selected proxies were not queued, so the user is told; the queued ones still run.
        if (batch.filtered.isNotEmpty()) {
            // 部分代理未加入检测
            ToastHelper.show(resources.getString(com.talbera.device.R.string.device_proxy_checking_filtered))
        }

        if (batch.enqueued.isEmpty()) return

        // 标记检测中
        for (id in batch.enqueued) {
            val proxyId = id.toLong()
            checkStatuses[proxyId] = ProxyCheckStatus.CHECKING
            val pos = adapter?.data?.indexOfFirst { it.proxyIpId == proxyId } ?: -1
            if (pos >= 0) {
                adapter?.notifyItemChanged(pos)
            }
        }
    }

    // ==================== 菜单 ====================

    /**
     * 非平台来源代理的更多菜单（编辑、删除）
     */
    fun showManageMenu(proxyIpBean: ProxyIpBean, view: View) {
        // Returns without doing anything while this popup is already open.
        if (manageMenu?.isShowing() == true) return

        val menuList = mutableListOf<PopupItemBean>()
        menuList.add(PopupItemBean("0", resources.getString(R.string.basic_edit)))
        menuList.add(PopupItemBean("1", resources.getString(R.string.basic_delete)))

        // Item "0" opens the edit screen for this proxy. Any other item asks for confirmation and
        // then deletes it.
        manageMenu = FilterPopupWindow(
            this,
            view,
            width = 120,
            checkedItemId = "",
            closeOnSelect = true,
            showArrow = true,
            onItemClick = { item ->
                if (item.itemId == "0") {
                    GlobalJumpUtil.launchProxyRedact(this, proxyIpBean)
                } else {
                    val dialog = CommonDialog.create {
                        title = resources.getString(R.string.basic_hint)
                        description = resources.getString(com.talbera.device.R.string.device_delete_proxy_confirm)
                        descriptionSecond = resources.getString(com.talbera.device.R.string.device_delete_proxy_notice)
                        onConfirm = {
                            deleteProxyIp(proxyIpBean)
                        }
                    }
                    dialog.show(supportFragmentManager)
                }
            }
        )
        manageMenu!!.show(menuList)
    }

    private fun deleteProxyIp(proxyIpBean: ProxyIpBean) {
        // A single delete reports a requested count of 1, so onDeleteResult shows either success
        // or failure and never a partial result.
        getProxyViewModel().deleteProxy(proxyIpBean.proxyIpId.toString(), 1)
    }

    /**
     * 设置代理名称 and 续费
     */
    fun showRenewMenu(proxyIpBean: ProxyIpBean, view: View) {
        // Returns without doing anything while this popup is already open.
        if (renewMenu?.isShowing() == true) return

        val menuList = mutableListOf<PopupItemBean>()
        // 设置名称
        menuList.add(
            PopupItemBean(
                "0", resources.getString(com.talbera.device.R.string.device_set_proxy_name)
            )
        )
        // 续费
        menuList.add(PopupItemBean("1", resources.getString(R.string.basic_renew)))

        renewMenu = FilterPopupWindow(
            this,
            view,
            width = 120,
            checkedItemId = "",
            closeOnSelect = true,
            showArrow = true,
            onItemClick = { item ->
                if (item.itemId == "0") {
                    // Item "0" opens the rename dialog with the current name filled in. Any other
                    // item opens renew for this one proxy with its spuId and ipType.
                    showRenameDialog(proxyIpBean.proxyName, proxyIpBean.proxyIpId)
                } else {
                    // Renew
                    GlobalJumpUtil.launchRenewIp(
                        this,
                        mutableListOf(proxyIpBean),
                        proxyIpBean.spuId,
                        proxyIpBean.ipType
                    )
                }
            }
        )
        renewMenu!!.show(menuList)
    }

    private fun showRenameDialog(currentName: String, proxyId: Long) {
        // 设置代理名称
        val title = resources.getString(com.talbera.device.R.string.device_set_proxy_name)
        // 请输入名称
        val hint = resources.getString(com.talbera.device.R.string.device_proxy_name_hint)
        // 代理名称不能为空
        val tips = resources.getString(com.talbera.device.R.string.device_proxy_name_cant_empty)
        // The name is limited to 16 characters, and the callback receives the entered name.
        val dialog = ModifyNameDialog(
            title = title,
            hint = hint,
            tips = tips,
            maxInput = 16,
            defaultContent = currentName,
            modifyListener = { newName ->
                renameProxyIp(proxyId, newName)
            })
        dialog.show(supportFragmentManager)
    }

    /**
     * 改名
     */
    private fun renameProxyIp(proxyId: Long, newName: String) {
        // Hiding the keyboard is best effort: an exception is only printed, and the rename is
        // still sent.
        try {
            InputMethodUtil.hideActivitySoftInput(this)
        } catch (e: Exception) {
            SystemPrintUtil.out(e.message)
        }
        // On success, showSetSuccessAndRefresh reloads the list from page 1. On failure, the error
        // text is shown as a toast.
        getProxyViewModel().updateProxyName(proxyId, newName)
    }

    // ==================== 筛选 ====================

    private fun updateFiltrateStyle() {
        // Source, left-time and region count as filters here; the search keyword does not colour
        // the button.
        val isFiltered = filterSource != 0 || filterLeftTime != 0L ||
                regionName.length > 0

        val colorRes = if (isFiltered) {
            com.app.biz_variety.R.color.var_color_theme
        } else {
            R.color.basic_color_333333
        }

        val color = ContextCompat.getColor(this, colorRes)
        binding.tvFiltrate.setTextColor(color)

        // mutate gives this button its own drawable state, so tinting it does not change other
        // places that use the same icon resource.
        val drawable = ContextCompat
            .getDrawable(this, R.mipmap.basic_ic_filter)?.mutate()
        drawable?.setTint(color)

        binding.tvFiltrate.setCompoundDrawablesRelativeWithIntrinsicBounds(
            null, null, drawable, null
        )
    }

    // ==================== 数据加载 ====================

    private fun createViewModel(activity: ProxyManageActivity): ProxyIpViewModel {
        // The ViewModel is scoped to this activity, so the provider returns the same instance on
        // later calls.
        return ViewModelProvider(
            activity,
            DeviceViewModelFactory(activity)
        ).get(ProxyIpViewModel::class.java)
    }
    private fun getProxyViewModel(): ProxyIpViewModel {
        return viewModel
    }

    /**
     * Requests the page at pageNo, which onPageLoaded sets to the page after the last one loaded.
     */
    fun onXRefreshLoadMore() {
        val req = buildProxyReq()
        getProxyViewModel().loadProxyList(req)
    }

    fun onRefreshListData() {
        // Restarts at page 1. onPageLoaded then replaces the adapter data instead of appending to
        // it.
        pageNo = 1
        val req = buildProxyReq()
        getProxyViewModel().loadProxyList(req)
    }

    /**
     * Drops selected proxies that no longer exist once the whole list is known. With a single
     * page, the selection is compared with the response. With several pages, it waits for the last
     * page and compares with all adapter data. For example, with 3 pages, loading page 2 changes
     * nothing, and loading page 3 trims the selection to the ids in pages 1 to 3.
     */
    private fun pruneSelectionAfterLoad(responseList: List<ProxyIpBean>, loadedPageNo: Int) {
        if (selectedProxies.isEmpty() || totalPages <= 0) return

        if (totalPages <= 1 && loadedPageNo == 1) {
            val responseIds = responseList.map { it.proxyIpId }.toSet()
            selectedProxies.removeAll { it.proxyIpId !in responseIds }
        } else {
            if (loadedPageNo < totalPages) return
            val currentData = adapter?.data ?: return
            val currentIds = currentData.map { it.proxyIpId }.toSet()
            selectedProxies.removeAll { it.proxyIpId !in currentIds }
        }

        // If pruning empties the selection, select-all is reset. Otherwise its state is kept.
        if (selectedProxies.isEmpty()) {
            selectAllState = SelectAllState.NONE
        }
        updateSelectedCount()
        refreshSelectAllCheckbox()
        adapter?.notifyDataSetChanged()
    }

    /**
     * Takes a snapshot of the current filters, keyword and pageNo, so changes after the call do
     * not affect the request already sent.
     */
    private fun buildProxyReq(): ProxyReqBean {
        return ProxyReqBean(
            source = filterSource,
            regionName = regionName,
            leftTimeLt = filterLeftTime,
            keyword = searchText,
            pageNo = pageNo
        )
    }

    /**
     * 全选扫描页面，补充当前页数据到选中列表
     */
    private fun addDisplayedToSelection() {
        // Adds only proxies not already selected, matched by proxyIpId.
        val data = adapter?.data ?: return
        data.forEach { proxy ->
            if (selectedProxies.none { it.proxyIpId == proxy.proxyIpId }) {
                selectedProxies.add(proxy)
            }
        }
    }

    private fun onPageLoaded(responseList: List<ProxyIpBean>, pageCurrent: Int) {
        // 设置列表内容
        if (pageCurrent == 1) {
            // Page 1 replaces the list and any later page is appended.
            adapter?.setData(responseList)
        } else {
            adapter?.addAll(responseList)
        }

        // 将选中列表中的代理替换为最新加载的数据
        replaceWithRefreshed(responseList)

        // ALL_SELECTED状态下，自动选中新加载的代理
        if (selectAllState == SelectAllState.ALL_SELECTED && pageCurrent > 1) {
            responseList.forEach { proxy ->
                proxy.isSelect = true
                if (selectedProxies.none { it.proxyIpId == proxy.proxyIpId }) {
                    selectedProxies.add(proxy)
                }
            }
            updateSelectedCount()
        }

        // LOADING_ALL状态下，将新加载的代理加入选中列表
        if (selectAllState == SelectAllState.LOADING_ALL) {
            // While select-all is still loading, each arriving page joins the selection.
            responseList.forEach { proxy ->
                if (selectedProxies.none { it.proxyIpId == proxy.proxyIpId }) {
                    selectedProxies.add(proxy)
                }
            }
            updateSelectedCount()
        }

        // Pruning runs after the additions, so pages just added are not counted as missing.
        pruneSelectionAfterLoad(responseList, pageCurrent)

        // With a search or filter active, the "no matching proxy" view is shown. Otherwise an
        // empty view is shown with a subscribe button.
        if (adapter == null || adapter?.data?.size == 0) {
            if (searchText.isNotEmpty() || filterSource != 0 || filterLeftTime != 0L || regionName.isNotEmpty()) {
                // 暂无符合的代理IP
                loadEmpty(
                    R.mipmap.basic_ic_status_filtrate_empty,
                    resources.getString(R.string.basic_no_eligible_proxy)
                )
            } else {
                loadEmpty(
                    tipStr = resources.getString(R.string.basic_data_empty_proxy),
                    functionStr = resources.getString(R.string.basic_subscribe)
                ) {
                   GlobalJumpUtil.launchSubscriptionIp(this)
                }
            }
        } else {
            loadSuccess()
        }

        // For example, after page 2 the next load-more request asks for page 3.
        pageNo = pageCurrent + 1
        // 自动递归加载后续页
        if (selectAllState == SelectAllState.LOADING_ALL && pageCurrent < totalPages) {
            onXRefreshLoadMore()
        } else if (selectAllState == SelectAllState.LOADING_ALL && pageCurrent >= totalPages) {
            // 全选状态完成，状态机切换为 ALL_SELECTED
            selectAllState = SelectAllState.ALL_SELECTED
        }
        // Clears operating once the chain has ended. It stays set while pages remain in
        // LOADING_ALL.
        updateLoadingAllState(pageCurrent)
    }

    private fun onSubscribeClick(activity: ProxyManageActivity) {
        GlobalJumpUtil.launchSubscriptionIp(activity)
    }

    private fun onStatusRetryClick(activity: ProxyManageActivity, it: View) {
        activity.clickRefresh()
    }

    /**
     * For example, with 3 pages in LOADING_ALL, loading page 2 keeps operating set and loading
     * page 3 clears it.
     */
    private fun updateLoadingAllState(loadedPageNo: Int) {
        if (!operating) return
        if (selectAllState == SelectAllState.LOADING_ALL && loadedPageNo < totalPages) return
        finishOperating()
    }

    /**
     * Replaces entries in place by proxyIpId through the list iterator, so the order and size of
     * the selection stay the same.
     */
    private fun replaceWithRefreshed(refreshBatch: List<ProxyIpBean>) {
        if (selectedProxies.isEmpty()) return
        val refreshMap = refreshBatch.associateBy { it.proxyIpId }
        val iterator = selectedProxies.listIterator()
        while (iterator.hasNext()) {
            val refreshed = refreshMap[iterator.next().proxyIpId]
            if (refreshed != null) {
                iterator.set(refreshed)
            }
        }
    }

    private fun observeViewModel() {
        val viewModel = getProxyViewModel()
        // List results, errors, delete and rename outcomes, regions and the loading state each go
        // to their own handler.
        viewModel.proxyListLiveData.observe(this, EventObserver { result ->
                onListResult(result)
            })
        viewModel.proxyListErrorLiveData.observe(this, EventObserver { onListFail(it) })
        viewModel.deleteResultLiveData.observe(this, EventObserver { onDeleteResult(it) })
        viewModel.deleteErrorLiveData.observe(this, EventObserver { showToastText(it) })
        viewModel.renameSuccessLiveData.observe(this, EventObserver { showSetSuccessAndRefresh(it) })
        viewModel.renameErrorLiveData.observe(this, EventObserver { showToastMessage(it) })
        viewModel.regionLiveData.observe(this, EventObserver { region ->updateRegionList(region)})
        viewModel.loadingLiveData.observe(this, EventObserver { handleLoadingState(  it) })
    }

    private fun onListResult(result: ApiResultList<MutableList<ProxyIpBean>>) {
        // Both indicators are finished because the result may answer either a refresh or a
        // load-more.
        binding.refreshLayout.finishRefresh(true)
        binding.refreshLayout.finishLoadMore(true)

        // A response without paging data is treated as empty. totalPages keeps its old value and
        // any select-all operation ends.
        if (result.page == null) {
            if (searchText.isNotEmpty() || filterSource != 0 || filterLeftTime != 0L || regionName.isNotEmpty()) {
                loadEmpty(
                    R.mipmap.basic_ic_status_filtrate_empty,
                    resources.getString(R.string.basic_no_eligible_proxy)
                )
            } else {
                loadEmpty(
                    tipStr = resources.getString(R.string.basic_data_empty_proxy),
                    functionStr = resources.getString(R.string.basic_subscribe)
                ) { onSubscribeClick(this) }
            }
            finishOperating()
            return
        }

        totalPages = result.page!!.pageTotal
        // 已是最后一页时不再加载更多
        if (result.page!!.pageNo >= result.page!!.pageTotal) {
            binding.refreshLayout.finishLoadMoreWithNoMoreData()
        } else {
            binding.refreshLayout.setNoMoreData(false)
        }

        // A null list is handled as an empty page.
        val list = result.list ?: ArrayList()
        onPageLoaded(list, result.page!!.pageNo)
    }

    private fun showSetSuccessAndRefresh(it: String) {
        ToastHelper.show(resources.getString(R.string.basic_set_success))
        onRefreshListData()
    }

    private fun showToastMessage(it: String) {
        ToastHelper.show(it)
    }

    private fun updateRegionList(regionBean: ProxyRegionBean?) {
        // A null region answer leaves the filter dialog with no regions.
        val ips = regionBean?.allProxyIpInfo ?: ArrayList()
        regionInfos = ips
    }



    private fun handleLoadingState(  showLoad: Boolean) {
        if (showLoad) startLoad() else endLoad()
    }

    /**
     * A failed load shows the retry view, finishes both indicators as failed and clears operating,
     * so the select-all control becomes usable again.
     */
    private fun onListFail(it: String) {
        loadFail(tipStr = it)
        binding.refreshLayout.finishRefresh(false)
        binding.refreshLayout.finishLoadMore(false)
        finishOperating()
    }

    private fun onDeleteResult(deleteResult: Pair<ProxyDeleteResultBean, Int>) {
        val successCount = deleteResult.first.successList.size
        // The second value is the number of proxies requested. With 3 requested and 3 succeeded
        // the success toast shows, with 0 succeeded the failure toast shows, and anything in
        // between gives the partial toast.
        val failCount = deleteResult.second - successCount

        if (successCount == 0) {
            ToastHelper.show(resources.getString(com.talbera.device.R.string.device_delete_proxy_result_failure))
        } else if (failCount == 0) {
            ToastHelper.show(
                resources.getString(com.talbera.device.R.string.device_delete_proxy_result_success, successCount)
            )
        } else {
            ToastHelper.show(
                resources.getString(
                    com.talbera.device.R.string.device_delete_proxy_result_partial, successCount, failCount
                )
            )
        }

        // 清空全部选中
        selectedProxies.clear()
        selectAllState = SelectAllState.NONE
        refreshSelectAllCheckbox()
        adapter?.notifyDataSetChanged()
        updateSelectedCount()
        onRefreshListData()
    }

    private fun showToastText(it: String) {
        ToastHelper.show(it)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any running proxy checks when the screen is destroyed.
        ProxyCheckHelper.cancelCheck()
    }

    override fun onResume() {
        super.onResume()
        // When the shared flag is set on return, it is cleared and the list is reloaded once from
        // page 1.
        if (GlobalData.needRefreshProxy) {
            GlobalData.needRefreshProxy = false
            onRefreshListData()
        }
    }

    // ==================== 列表状态管理 ====================

    override fun loadEmpty(
        statusImgId: Int?, tipStr: String?, functionStr: String?,
        onRefreshClick: (() -> Unit)?
    ) {
        // The status view replaces the list. The icon changes only when one is given, and the
        // action button appears only for a non-empty label, running the given callback when
        // tapped.
        binding.layoutStatus.root.visibility = View.VISIBLE
        binding.refreshLayout.visibility = View.GONE
        if (statusImgId != null) {
            binding.layoutStatus.ivStatusIcon.setImageResource(statusImgId)
        }
        binding.layoutStatus.tvStatusTips.text = tipStr
        if (!functionStr.isNullOrEmpty()) {
            binding.layoutStatus.tvStatusFunction.visibility = View.VISIBLE
            binding.layoutStatus.tvStatusFunction.text = functionStr
            binding.layoutStatus.tvStatusFunction.setOnFilterFastClickListener {
                onRefreshClick?.invoke()
            }
        } else {
            binding.layoutStatus.tvStatusFunction.visibility = View.GONE
        }
    }

    /**
     * A failure always shows the action button, which runs clickRefresh to reload from page 1.
     */
    override fun loadFail(statusImgId: Int?, tipStr: String) {
        binding.layoutStatus.root.visibility = View.VISIBLE
        binding.refreshLayout.visibility = View.GONE
        if (statusImgId != null) {
            binding.layoutStatus.ivStatusIcon.setImageResource(statusImgId)
        }
        binding.layoutStatus.tvStatusTips.text = tipStr
        binding.layoutStatus.tvStatusFunction.visibility = View.VISIBLE
        binding.layoutStatus.tvStatusFunction.setOnFilterFastClickListener { onStatusRetryClick(this, it) }
    }

    /**
     * Brings the list back and hides the status view.
     */
    override fun loadSuccess() {
        binding.layoutStatus.root.visibility = View.GONE
        binding.refreshLayout.visibility = View.VISIBLE
    }

    /**
     * MAX_PROXY_BATCH_BIND_COUNT caps how many proxies onBindClick passes to batch bind.
     */
    private companion object {
        /** 批量绑定最大数量 */
        const val MAX_PROXY_BATCH_BIND_COUNT = 200
    }
}
