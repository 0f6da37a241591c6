/*
 * Shows a horizontal strip of products and, for the selected product's spu, an expandable list of
 * groups and their instances, so the user can pick instances and go on to renewal or upgrade.
 * Picking a product resets the selection and requests groups through the activity-scoped
 * FiltrateProductModel. Every response comes back as an Event on shared LiveData and is filtered
 * by spu id against currentSpuId and lastRequestedSpuId, so replies for another product or tab are
 * dropped. Instance pages for a group pile up in groupAdapter.instanceListMap until the group's
 * instanceCount is reached. While a keyword is set, a child FiltrateInstanceSearchFragment takes
 * the place of the group list, and select-all, submit and the count bar use it instead of
 * groupAdapter.
 */
package com.talbera.transaction.fragment

import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.talbera.basic.adapter.EqualSpacingItemDecoration
import com.talbera.basic.adapter.GroupAdapter
import com.talbera.basic.adapter.QuintupleScrollLinearLayoutManager
import com.talbera.basic.adapter.QuintupleSnapHelper
import com.talbera.basic.bean.GroupBean
import com.talbera.basic.bean.InstanceBean
import com.talbera.basic.bean.InstanceReqBean
import com.talbera.basic.bean.ProductBean
import com.talbera.basic.global.GlobalData
import com.talbera.basic.global.GlobalJumpUtil
import com.talbera.bizlibrary.R
import com.talbera.bizlibrary.fragment.BaseViewBindingFragment
import com.talbera.bizlibrary.utils.Event
import com.talbera.libutil.listener.OnNotDoubleClickListener
import com.talbera.libutil.uiutil.LifeCycleChecker
import com.talbera.libutil.uiutil.widget.ToastHelper
import com.talbera.transaction.activity.FiltrateProductActivity
import com.talbera.transaction.bean.FiltrateGroupListResult
import com.talbera.transaction.bean.FiltrateInstanceListResult
import com.talbera.transaction.bean.FiltrateSearchResult
import com.talbera.transaction.bean.FiltrateSelectInstanceListResult
import com.talbera.transaction.bean.FiltrateSpuFail
import com.talbera.transaction.biz.filtrate.FiltrateSubmitAction
import com.talbera.transaction.databinding.TransactionFragmentFiltrateProductBinding
import com.talbera.transaction.viewmodel.FiltrateProductModel
import com.talbera.transaction.viewmodel.TransactionViewModelFactory
import com.talbera.basic.R as BasicR

class FiltrateProductFragment : BaseViewBindingFragment<TransactionFragmentFiltrateProductBinding>(),
    FiltrateSearchHost {

    companion object {
        /**
         * The list is stored as a Serializable under "productList" and read back in initView; an
         * empty list makes initView return before any UI is wired.
         */
        fun newInstance(productList: ArrayList<ProductBean>): FiltrateProductFragment {
            val fragment = FiltrateProductFragment()
            val bundle = Bundle()
            bundle.putSerializable("productList", productList)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Cached host, set in initView or lazily by requireFiltrateActivity; while it is null,
     * isCurrentTab reports true.
     */
    private var hostActivity: FiltrateProductActivity? = null
    /**
     * 0 means no product is selected; internal so ProductItemCallback can read and seed it.
     */
    internal var currentSpuId = 0L
    private var productAdapter: RecyclerView.Adapter<out RecyclerView.ViewHolder>? = null
    private lateinit var groupAdapter: GroupAdapter

    /**
     * Scoped to the activity, so other tabs share this model and its LiveData; that is why every
     * observer checks the spu id of a response.
     */
    private val viewModel: FiltrateProductModel by activityViewModels {
        createViewModelFactory()
    }

    internal var productList: MutableList<ProductBean> = ArrayList()
    private var groupList: MutableList<GroupBean> = ArrayList()

    /**
     * 当前搜索关键词
     */
    private var searchKeyword = ""

    private var searchFragment: FiltrateInstanceSearchFragment? = null
    /**
     * When true, select-all, submit and the count bar use searchFragment rather than groupAdapter,
     * and group results update data only.
     */
    private var isSearchMode = false

    /**
     * 请求分组时记录spu，防止用过期数据更新UI
     */
    private var lastRequestedSpuId = 0L

    override fun getViewBinding() = TransactionFragmentFiltrateProductBinding.inflate(layoutInflater)

    /**
     * A spu id of 0 never matches, even while currentSpuId is still 0. Example: currentSpuId 7
     * gives true for 7 and false for 0 or 8.
     */
    private fun isCurrentProduct(spuId: Long): Boolean {
        return spuId != 0L && spuId == currentSpuId
    }

    private fun requireFiltrateActivity(): FiltrateProductActivity {
        // The cast throws if the fragment is detached or hosted by another activity type.
        return hostActivity ?: (activity as FiltrateProductActivity).also {
            hostActivity = it
        }
    }

    private fun createViewModelFactory(): ViewModelProvider.Factory {
        return TransactionViewModelFactory(requireActivity())
    }

    private fun loadGroupInstances(groupBean: GroupBean, mode: Int) {
        viewModel.loadInstanceList(
            groupBean,
            buildInstanceReqBean(currentSpuId),
            mode
        )
    }

    private fun loadSelectAllInstances(groupBeanList: MutableList<GroupBean>) {
        viewModel.loadSelectAllInstances(groupBeanList, buildInstanceReqBean(currentSpuId))
    }

    /**
     * The pending marker is cleared only when this reply is for the spu last requested, so a late
     * reply for an older spu leaves a newer pending request marked.
     */
    private fun cancelRequestedSpu(responseSpuId: Long) {
        if (lastRequestedSpuId == responseSpuId) {
            lastRequestedSpuId = 0L
        }
        if (isCurrentTab()) {
            viewModel.resumeLoading()
        }
    }

    /**
     * Group responses go through observeResponse because they also settle the pending request; the
     * rest only need the current-product check.
     */
    override fun initObserver() {
        observeResponse(
            viewModel.groupListLiveData,
            FiltrateGroupListResult::spuId,
            ::onGroupListResult
        )
        observeResponse(
            viewModel.groupFailLiveData,
            FiltrateSpuFail::spuId,
            ::onGroupFail
        )
        observeCurrentProduct(
            viewModel.instanceListLiveData,
            FiltrateInstanceListResult::spuId,
            action = ::onInstanceListResult
        )
        observeCurrentProduct(
            viewModel.instanceFailLiveData,
            FiltrateSpuFail::spuId
        ) { ToastHelper.show(it.message) }
        observeCurrentProduct(
            viewModel.selectFailLiveData,
            FiltrateSpuFail::spuId
        ) { ToastHelper.show(it.message) }
        observeCurrentProduct(
            viewModel.selectResultLiveData,
            FiltrateSelectInstanceListResult::spuId,
            action = ::onSelectResult
        )
        // Search results must also match the current keyword, so a reply to a keyword the user has
        // since changed is skipped.
        observeCurrentProduct(
            viewModel.searchResultLiveData,
            FiltrateSearchResult::spuId,
            { it.keyword == searchKeyword },
            { handleSearchBack() }
        )
        observeCurrentProduct(
            viewModel.searchFailLiveData,
            FiltrateSpuFail::spuId
        ) { ToastHelper.show(it.message) }
        // Deferred with post so the first load starts after the view is laid out, and only on the
        // tab being shown.
        view?.post {
            if (isCurrentTab()) {
                onTabPageVisible()
            }
        }
    }

    /**
     * peekContent is checked before consuming the Event, so a response meant for another fragment
     * sharing the model stays unhandled for that observer.
     */
    private fun <T : Any> observeResponse(
        liveData: LiveData<Event<T>>,
        spuIdOf: (T) -> Long,
        currentAction: (T) -> Unit
    ) {
        liveData.observe(viewLifecycleOwner) {
            val response = it.peekContent()
            val responseSpuId = spuIdOf(response)
            // Example: spu 5 was requested, then the user switches to 8, which makes 8 both
            // current and pending; a reply for 5 fails both checks and is left untouched.
            if (lastRequestedSpuId != responseSpuId && !isCurrentProduct(responseSpuId)) {
                return@observe
            }
            val event = it.getContentIfNotHandled() ?: return@observe
            // Runs even if the product changed after the request, so a reply for the pending spu
            // still clears the marker.
            cancelRequestedSpu(responseSpuId)
            if (!isCurrentProduct(responseSpuId)) {
                return@observe
            }
            currentAction(event)
        }
    }

    /**
     * Checks the current product and extraFilter before consuming; there is no pending marker to
     * settle for these responses.
     */
    private fun <T : Any> observeCurrentProduct(
        liveData: LiveData<Event<T>>,
        spuIdOf: (T) -> Long,
        extraFilter: (T) -> Boolean = { true },
        action: (T) -> Unit
    ) {
        liveData.observe(viewLifecycleOwner) {
            val value = it.peekContent()
            if (!isCurrentProduct(spuIdOf(value)) || !extraFilter(value)) {
                return@observe
            }
            it.getContentIfNotHandled()?.let {
                action(it)
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    override fun initView() {
        // Returns before any setup if the view isn't ready, no activity is attached or there are
        // no products, so nothing below runs.
        productList = requireArguments().getSerializable("productList") as? ArrayList<ProductBean> ?: ArrayList()
        hostActivity = activity as FiltrateProductActivity?
        if (!isViewInit() || hostActivity == null || productList.isEmpty()) {
            return
        }

        // setupGroupList creates groupAdapter, which the click handlers bound later and the result
        // handlers depend on.
        setupSubmitUi()
        setupGroupList()
        setupProductList()
        bindActions()
    }

    /**
     * 初始化提交按钮的默认状态和文案
     */
    private fun setupSubmitUi() {
        mBinding.apply {
            tvSubmit.setBackgroundResource(BasicR.drawable.basic_theme_bg_btn_unable)
            tvSelectCount.text = String.format(resources.getString(BasicR.string.basic_selected_device_count), 0)
            // The label reads as renew for a redeem-code renewal or bizType "renewal", and as
            // upgrade otherwise.
            tvSubmit.text = if (requireFiltrateActivity().isRedeemCodeRenewal() || requireFiltrateActivity().getBizType() == "renewal") {
                resources.getString(BasicR.string.basic_cloud_phone) + resources.getString(BasicR.string.basic_renew)
            } else {
                resources.getString(BasicR.string.basic_cloud_phone) + resources.getString(BasicR.string.basic_upgrade)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Only the visible tab with no groups and no pending request starts a load, so coming back
        // does not resend a request that is still in flight.
        if (isCurrentTab() && groupList.isEmpty() && lastRequestedSpuId == 0L) {
            onTabPageVisible()
        }
    }

    /**
     * Falls back to the first product when none is chosen, then loads groups if none are held yet.
     */
    fun onTabPageVisible() {
        ensureSelectedSpu()
        loadInitialGroupsIfNeeded()
    }

    private fun setupGroupList() {
        mBinding.apply {
            elvListView.setDivider(null)
            elvListView.setChildDivider(null)
            elvListView.setGroupIndicator(null)
            elvListView.setOnGroupExpandListener {
                onGroupExpanded(it)
            }
        }
        // Upgrade allows a single choice and the other types allow several; the per-order limit
        // comes from system config, falling back to 500 when the key is absent.
        groupAdapter = GroupAdapter(
            if (requireFiltrateActivity().getBizType() == "upgrade") "choice_single" else "choice_multiple",
            (GlobalData.systemConfigMap["trade_sku_max_limit_per_order"] ?: "500").toInt(),
            requireFiltrateActivity()
        )
        groupAdapter.setGroupManageAdapterCallback(object :
            GroupAdapter.GroupManageAdapterCallback {
            // The adapter calls these back to load data; turning off any group or instance
            // unchecks the select-all box.
            override fun getAllSelectData(groupBeanList: MutableList<GroupBean>, mode: Int) {
                loadSelectAllInstances(groupBeanList)
            }

            override fun getInstanceListData(groupBean: GroupBean, mode: Int) {
                loadGroupInstances(groupBean, mode)
            }

            override fun switchGroupChange(groupBean: GroupBean, groupSwitch: Boolean) {
                if (!groupSwitch) {
                    mBinding.cbAllSelect.isChecked = false
                }
            }

            override fun switchInstanceChange(insBean: InstanceBean, insSwitch: Boolean) {
                if (!insSwitch) {
                    mBinding.cbAllSelect.isChecked = false
                }
            }

            override fun changeGroup(groupBean: GroupBean) {}

            override fun deleteGroup(groupBean: GroupBean) {}

            override fun setSelectInsCount(selectCount: Int) {
                // In search mode the bar shows the search fragment's count instead, so adapter
                // counts are ignored.
                if (LifeCycleChecker.isActivitySurvival(hostActivity) && !isSearchMode) {
                    setBarContent(selectCount)
                }
            }
        })
        mBinding.elvListView.setAdapter(groupAdapter)
    }

    /**
     * 分组展开时，如果实例数据还没加载完整，就继续拉取
     */
    private fun onGroupExpanded(groupPosition: Int) {
        // Fetches the group's instances with mode 0 when none are cached or fewer than
        // instanceCount are held. Example: instanceCount 30 with 20 cached triggers another load.
        val data = groupAdapter.getGroup(groupPosition) as GroupBean
        val insList = groupAdapter.instanceListMap[data.groupId]
        if (insList == null || insList.size < data.instanceCount) {
            loadGroupInstances(data, 0)
        }
    }

    /**
     * spuIds carries the single id as text, and upgrades is set only for bizType "upgrade".
     */
    fun buildInstanceReqBean(spuId: Long): InstanceReqBean {
        val mSearchReq = InstanceReqBean()
        mSearchReq.beShareShow = 1
        mSearchReq.disable = 2
        mSearchReq.spuIds = spuId.toString()
        if (requireFiltrateActivity().getBizType() == "upgrade") {
            mSearchReq.upgrades = 1
        }
        return mSearchReq
    }

    private fun bindActions() {
        mBinding.tvSubmit.setOnClickListener {
            onSubmitClicked()
        }
        // Select-all is hidden in upgrade mode, which the adapter runs as single choice.
        if (requireFiltrateActivity().getBizType() == "upgrade") {
            mBinding.rlSelectAll.visibility = View.GONE
        } else {
            mBinding.rlSelectAll.visibility = View.VISIBLE
        }
        mBinding.rlSelectAll.setOnClickListener {
            onSelectAllClicked()
        }
    }

    private fun onSelectAllClicked() {
        mBinding.apply {
            // The box is flipped first, and the new state decides whether to select or clear.
            cbAllSelect.isChecked = !cbAllSelect.isChecked
            if (isSearchMode) {
                searchFragment?.selectAllDevices(cbAllSelect.isChecked)
            } else {
                if (cbAllSelect.isChecked) {
                    groupAdapter.setSelectAllData()
                } else {
                    groupAdapter.cancelSelectAll()
                }
            }
        }
    }

    private fun onSubmitClicked() {
        // The selection comes from the search fragment in search mode, and from the adapter
        // otherwise.
        val selectResultList = if (isSearchMode) {
            searchFragment?.getSelectedItems() ?: ArrayList()
        } else {
            groupAdapter.selectedInsList
        }
        if (selectResultList.isEmpty()) {
            // 未选择任何实例时不跳转
            return
        }
        // The resolved action is a string: "redeem_renewal" and "paid_renewal" lead to their own
        // screens, and any other value leads to upgrade.
        val submitAction = FiltrateSubmitAction.resolve(
            requireFiltrateActivity().isRedeemCodeRenewal(),
            requireFiltrateActivity().getBizType()
        )
        if (submitAction == "redeem_renewal") {
            GlobalJumpUtil.launchRedeemCodeRenewal(requireActivity(), selectResultList)
        } else if (submitAction == "paid_renewal") {
            GlobalJumpUtil.launchRenew(requireActivity(), selectResultList, "filtrate")
        } else {
            GlobalJumpUtil.launchUpgrade(requireActivity(), selectResultList, "filtrate")
        }
    }

    private fun onGroupListResult(result: FiltrateGroupListResult) {
        // Results that arrive after the activity is gone are ignored.
        if (!LifeCycleChecker.isActivitySurvival(hostActivity)) {
            return
        }
        val groupListRsp = result.result.data ?: mutableListOf()
        // Groups are kept even in search mode so the list is ready when search ends, but the
        // status and submit views are left alone until exitSearchMode redraws them.
        applyGroups(groupListRsp)
        if (isSearchMode) {
            return
        }
        if (groupListRsp.isEmpty()) {
            showStatus(R.mipmap.base_ic_status_empty, resources.getString(BasicR.string.basic_data_empty_cloud_phone))
            mBinding.tvSubmit.visibility = View.GONE
        } else {
            mBinding.tvSubmit.visibility = View.VISIBLE
            hideStatus()
            groupAdapter.selectedInsCount()
        }
    }

    /**
     * Shows the error with a retry button that forces a new group request; in search mode the
     * error is not shown.
     */
    private fun onGroupFail(error: FiltrateSpuFail) {
        if (isSearchMode) return
        showErrorStatus(error.message)
    }

    private fun onInstanceListResult(result: FiltrateInstanceListResult) {
        val payload = result.payload
        // An empty list or a missing page ends paging for this group, and what was collected is
        // shown.
        val insList = payload.data.list ?: mutableListOf()
        // Paging also stops once the collected count reaches the group's instanceCount.
        val isLastPage = insList.isEmpty() || payload.data.page == null
        val groupBean = payload.groupBean
        val instanceListMap = groupAdapter.instanceListMap
        // An empty cached list is replaced by the new page rather than appended to.
        if (!instanceListMap[groupBean.groupId].isNullOrEmpty()) {
            instanceListMap[groupBean.groupId]!!.addAll(insList)
        } else {
            instanceListMap[groupBean.groupId] = insList
        }
        val selectedInsList = instanceListMap[groupBean.groupId]!!
        // Example: instanceCount 45 with pages of 20 gives 20 and 40, which ask for more, then 45,
        // which finishes. Mode 1 also selects the whole group once loaded.
        if (isLastPage || selectedInsList.size >= groupBean.instanceCount) {
            groupAdapter.addInsByGroup(instanceListMap[groupBean.groupId]!!, groupBean.groupId)
            if (payload.mode == 1) {
                groupAdapter.setSelectAllByGroup(groupBean)
                groupAdapter.selectedInsCount()
            }
            groupAdapter.notifyDataSetChanged()
        } else {
            // childCurrent is advanced on the matching group in groupList; if that group is not
            // found, no next page is requested.
            groupList.firstOrNull { item ->
                item.groupId == groupBean.groupId
            }?.let {
                it.childCurrent++
                loadGroupInstances(groupBean, payload.mode)
            }
        }
    }

    private fun onSelectResult(result: FiltrateSelectInstanceListResult) {
        if (result.data.isEmpty()) {
            return
        }
        // setSelectAllByGroup runs only until its callback passes true into hasDataUnSource; later
        // groups still get their instances but are not selected.
        var hasDataUnSource = false
        for ((groupBean, insList) in result.data) {
            groupAdapter.addInsByGroup(insList.toMutableList(), groupBean.groupId)
            if (!hasDataUnSource) {
                groupAdapter.setSelectAllByGroup(
                    groupBean
                ) {
                    hasDataUnSource = it
                }
            }
        }
        groupAdapter.selectedInsCount()
        groupAdapter.notifyDataSetChanged()
    }

    private fun handleSearchBack() {
        // The keyword may have been cleared while the search was running, in which case search
        // mode ends instead of showing results.
        if (searchKeyword.isEmpty()) {
            exitSearchMode()
        } else {
            showSearchMode()
            searchFragment?.refreshData()
        }
    }

    /**
     * 初始化商品列表
     * |-- 将屏幕宽度去掉内边距和间距后均分成5等分，条目宽度占一等分
     * |-- 商品个数大于5个时显示滑动指示器
     */
    private fun setupProductList() {
        val ac: AppCompatActivity = requireFiltrateActivity()
        val spaceDp = ac.resources.getDimensionPixelSize(BasicR.dimen.basic_item_product_spacing)
        val paddingDp = ac.resources.getDimensionPixelSize(BasicR.dimen.basic_item_product_padding)
        // The values are pixels. Example: width 1080, padding 40 and spacing 10 give (1080 − 40 −
        // 40) / 5 = 200 per item.
        val widthDp = (ac.resources.displayMetrics.widthPixels - paddingDp - spaceDp * 4) / 5
        productAdapter = ProductSelectAdapter(widthDp, this, productList)
        val productTopLayout = QuintupleScrollLinearLayoutManager(ac, RecyclerView.HORIZONTAL, false)
        mBinding.iProductSelect.apply {
            root.visibility = View.VISIBLE
            tvProductTitle.text = String.format(resources.getString(BasicR.string.basic_select_product_count), productList.size)
            indicatorProductList.visibility = if (productList.size <= 5) View.GONE else View.VISIBLE
            rvProductList.layoutManager = productTopLayout
            rvProductList.adapter = productAdapter
            rvProductList.addItemDecoration(EqualSpacingItemDecoration(spaceDp))
            QuintupleSnapHelper().attachToRecyclerView(rvProductList)
            rvProductList.addOnScrollListener(ProductListScrollListener(mBinding.iProductSelect))
        }
    }

    private fun notifyProductAdapter() {
        productAdapter?.notifyDataSetChanged()
    }

    /**
     * 切换选中的商品，清空当前选择并重新拉取分组
     */
    internal fun applySelectedProduct(product: ProductBean, notifyProductList: Boolean = true) {
        // Picking the product that is already selected does nothing, so the group list is not
        // fetched again.
        if (currentSpuId == product.spuId) {
            return
        }
        currentSpuId = product.spuId
        if (notifyProductList) {
            // Posted so the strip refreshes after the current click handling has returned.
            mBinding.iProductSelect.rvProductList.post {
                notifyProductAdapter()
            }
        }
        // The old spu's selection and cached instances are cleared first, and resetting
        // lastRequestedSpuId before the forced request makes replies for the old spu fail the
        // observers' filters.
        groupAdapter.cancelSelectAll()
        groupAdapter.clearInsListMap()
        mBinding.cbAllSelect.isChecked = false
        groupList = ArrayList()
        lastRequestedSpuId = 0L
        requestInstances(true)
        // With an active keyword, the search is run again for the new spu.
        if (isSearchMode && searchKeyword.isNotEmpty()) {
            searchFragment?.refreshData()
            viewModel.searchInstances(buildInstanceReqBean(currentSpuId).also {
                it.keyword = searchKeyword
            })
        }
    }

    private fun ensureSelectedSpu() {
        if (currentSpuId == 0L && productList.isNotEmpty()) {
            currentSpuId = productList[0].spuId
        }
    }

    /**
     * Redraws the empty or loaded state from the cached groupList when search mode ends, and
     * recounts the selection to refresh the bar.
     */
    private fun updateGroupListUi() {
        if (groupList.isEmpty()) {
            showStatus(R.mipmap.base_ic_status_empty, resources.getString(BasicR.string.basic_data_empty_cloud_phone))
            mBinding.tvSubmit.visibility = View.GONE
        } else {
            mBinding.tvSubmit.visibility = View.VISIBLE
            hideStatus()
        }
        groupAdapter.selectedInsCount()
    }

    private fun applyGroups(groups: MutableList<GroupBean>) {
        // The same list object is shared by the fragment and the adapter.
        groupList = groups
        groupAdapter.updateGroupList(groupList)
    }

    /**
     * 根据当前spu拉取分组，避免重复请求同一个spu
     */
    private fun requestInstances(force: Boolean = false) {
        // Force is used when switching products and by the retry button; without it, a request
        // already pending for this spu is not sent again.
        if (currentSpuId == 0L) {
            return
        }
        if (!force && lastRequestedSpuId == currentSpuId) {
            return
        }
        lastRequestedSpuId = currentSpuId
        viewModel.loadGroupList(buildInstanceReqBean(currentSpuId))
    }

    private fun loadInitialGroupsIfNeeded() {
        if (isSearchMode) {
            return
        }
        // Requests groups only when none are held and a product is selected.
        if (groupList.isEmpty() && currentSpuId != 0L) {
            requestInstances()
        }
    }

    private fun showStatus(imageDrawable: Int, textTip: String) {
        mBinding.layoutStatus.apply {
            root.visibility = View.VISIBLE
            // The retry button is hidden here, which marks the state as empty rather than failed.
            tvStatusFunction.visibility = View.GONE
            tvStatusTips.text = textTip
            ivStatusIcon.setImageResource(imageDrawable)
        }
    }

    private fun showErrorStatus(errorMsg: String?) {
        mBinding.layoutStatus.apply {
            root.visibility = View.VISIBLE
            tvStatusFunction.visibility = View.VISIBLE
            tvStatusTips.text = errorMsg
            tvStatusFunction.setOnClickListener(object : OnNotDoubleClickListener() {
                override fun onNotDoubleClick(v: View) {
                    requestInstances(true)
                }
            })
        }
    }

    private fun hideStatus() {
        mBinding.layoutStatus.root.visibility = View.GONE
    }

    /**
     * Each non-empty keyword starts a search for the current spu, and results are matched against
     * the latest keyword; an empty keyword leaves search mode.
     */
    override fun onSearchKeywordChanged(keyword: String) {
        searchKeyword = keyword
        if (keyword.isEmpty()) {
            exitSearchMode()
        } else {
            ensureSelectedSpu()
            showSearchMode()
            viewModel.searchInstances(buildInstanceReqBean(currentSpuId).also {
                it.keyword = keyword
            })
        }
    }

    private fun showSearchMode() {
        mBinding.flSearchContent.visibility = View.VISIBLE
        mBinding.elvListView.visibility = View.GONE
        mBinding.layoutStatus.root.visibility = View.GONE
        // The first entry sets the flag, suppresses the model's loading and creates the child
        // fragment; later calls only refresh and recount.
        if (isSearchMode) {
            searchFragment?.refreshData()
            updateSelectCountText(searchFragment?.getSelectCount() ?: 0)
        } else {
            isSearchMode = true
            viewModel.setSuppressLoading(true)
            ensureSearchFragment()
            searchFragment?.refreshData()
            updateSelectCountText(searchFragment?.getSelectCount() ?: 0)
        }
    }

    override fun exitSearchMode() {
        // Does nothing only when search is already off and no keyword is held.
        if (!isSearchMode && searchKeyword.isEmpty()) {
            return
        }
        isSearchMode = false
        searchKeyword = ""
        // Loading is resumed and the select-all box unchecked, since its state belonged to the
        // search results.
        viewModel.setSuppressLoading(false)
        mBinding.flSearchContent.visibility = View.GONE
        mBinding.elvListView.visibility = View.VISIBLE
        mBinding.cbAllSelect.isChecked = false
        updateGroupListUi()
    }

    override fun getSelectedSpuId(): Long {
        return currentSpuId
    }

    private fun ensureSearchFragment() {
        // Created once and reused; commitAllowingStateLoss keeps the transaction from throwing if
        // the state is already saved.
        if (searchFragment != null) return

        searchFragment = FiltrateInstanceSearchFragment()
        searchFragment?.setSelectionCallback(object :
            FiltrateInstanceSearchFragment.SelectionCallback {
            override fun onSelectCountChanged(selectCount: Int) {
                // Counts from the search fragment are shown only while search mode is on.
                if (isSearchMode) {
                    updateSelectCountText(selectCount)
                }
            }
        })
        childFragmentManager.beginTransaction()
            .replace(mBinding.flSearchContent.id, searchFragment!!)
            .commitAllowingStateLoss()
    }
    private fun updateSelectCountText(selectCount: Int) {
        mBinding.apply {
            tvSelectCount.text = String.format(
                resources.getString(BasicR.string.basic_selected_device_count),
                selectCount
            )
            tvSubmit.setBackgroundResource(
                if (selectCount > 0) BasicR.drawable.basic_theme_bg_btn_enable else BasicR.drawable.basic_theme_bg_btn_unable
            )
        }
    }


    /**
     * 当前Tab是否正在显示，fragment可能已初始化但不一定展示
     */
    private fun isCurrentTab(): Boolean {
        // With no host, or when this fragment is not in tabFragmentList (index −1), the tab counts
        // as visible.
        val ac = hostActivity ?: return true
        val position = ac.tabFragmentList.indexOf(this)
        if (position >= 0 && position != ac.currentTabPosition) {
            return false
        }
        return true
    }

    //选择全部
    fun setAllCheck(isChecked: Boolean) {
        mBinding.apply {
            cbAllSelect.isChecked = isChecked
        }
    }

    /**
     * Called from the adapter's count callback; a count above 0 gives the enabled button
     * background.
     */
    fun setBarContent(selectCount: Int) {
        mBinding.apply {
            tvSelectCount.text = String.format(
                resources.getString(BasicR.string.basic_selected_device_count),
                selectCount
            )
            tvSubmit.setBackgroundResource(
                if (selectCount > 0) BasicR.drawable.basic_theme_bg_btn_enable else BasicR.drawable.basic_theme_bg_btn_unable
            )
        }
    }

    fun setBarVisibility(visibility: Int) {
        mBinding.apply {
            clFunctionBar.visibility = visibility
        }
    }
}
