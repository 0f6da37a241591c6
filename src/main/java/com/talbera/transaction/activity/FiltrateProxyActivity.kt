/*
 * Lists proxy IPs for the user to filter by product, proxy type, country and an IP search keyword,
 * multi-select, and submit to the renew-IP screen. onCreate requests the product list and the
 * region lists. When products arrive, the first one becomes the filter and page 1 loads. Each
 * filter popup, each search change and pull-to-refresh resets pageNo to 1 and asks the view model
 * again. Results come back through proxyListData, where pages are replaced or appended and the
 * empty and no-more-data states are set. Selection lives on each bean's isSelect flag, so the
 * count, the submit button and select-all all read it from the adapter's loaded data.
 */
package com.talbera.transaction.activity

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.talbera.basic.R
import com.talbera.basic.adapter.ProxyIpItem
import com.talbera.basic.bean.PopupItemBean
import com.talbera.basic.bean.ProductBean
import com.talbera.basic.bean.ProxyIpBean
import com.talbera.basic.bean.ProxyRegionInfoBean
import com.talbera.basic.bean.ProxyReqBean
import com.talbera.basic.global.GlobalData
import com.talbera.basic.global.GlobalJumpUtil
import com.talbera.basic.widget.FilterPopupWindow
import com.talbera.bizlibrary.activity.BaseSearchActivity
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.bizlibrary.adapter.BaseRvAdapter2
import com.talbera.bizlibrary.utils.EventObserver
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.libutil.commonutil.Clog
import com.talbera.libutil.uiutil.widget.ToastHelper
import com.talbera.transaction.databinding.TransactionActivityFiltrateProxyBinding
import com.talbera.transaction.viewmodel.FiltrateProxyModel
import com.talbera.transaction.viewmodel.TransactionViewModelFactory

/**
 * 筛选代理页面
 *
 * 支持三方筛选（质量/类型/国家）和多选
 */
class FiltrateProxyActivity : BaseSearchActivity() {

    /**
     * Created lazily on first use, through the factory in the companion object, so the activity
     * instance already exists when ViewModelProvider is built.
     */
    private val viewModel by lazy { createViewModel(this) }
    /**
     * Reading this before onCreate assigns it throws UninitializedPropertyAccessException, which
     * is why inflation happens before super.onCreate.
     */
    private lateinit var viewBinding: TransactionActivityFiltrateProxyBinding
    private var keyword = ""
    private var proxyTypeId = ""
    private var regionId = ""
    /**
     * Holds the next page to request: onRefreshListData sets it to 1 and appendProxyPage sets it
     * to the loaded page plus one.
     */
    private var pageNo = 1
    private var selectedProduct: ProductBean? = null
    private var productList: List<ProductBean> = ArrayList()
    /**
     * Filled only by the proxyRegionData observer; until then the country popup has no items.
     */
    private var idcRegionList: List<ProxyRegionInfoBean> = ArrayList()   // IDC 国家
    private var houseRegionList: List<ProxyRegionInfoBean> = ArrayList() // 住宅 国家
    private var proxyAdapter: BaseRvAdapter2<ProxyIpBean>? = null
    private var qualityPopup: FilterPopupWindow? = null
    private var typePopup: FilterPopupWindow? = null
    private var regionPopup: FilterPopupWindow? = null
    /**
     * True from a select-all tap until the next posted frame, to block repeated taps.
     */
    private var selectAllBusy = false

    override fun getContentLayout(): View {
        return viewBinding.root
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Inflated first so getContentLayout can return a root view during the base class setup.
        viewBinding = TransactionActivityFiltrateProxyBinding.inflate(layoutInflater)
        super.onCreate(savedInstanceState)

        setTitleBar(
            com.talbera.transaction.R.string.transaction_select_proxy,
            com.talbera.transaction.R.string.transaction_search_ip_hint,
            R.string.basic_clear
        )

        initView()
        bindClickListeners()
        observeViewModel()

        // 加载产品列表（第一个作为默认筛选项）和代理地区
        viewModel.getSpuSimpleList("proxy_ip")
        // The two requests are not ordered; the region lists matter only once the country popup is
        // opened.
        viewModel.getProxyRegion()
    }

    fun initView() {
        // The adapter is not created yet, so this shows a count of 0.
        updateSelectCount()
        // 默认代理类型 = 列表第一个值
        if (GlobalData.configProxyTypeList.isNotEmpty()) {
            // Only the type default is set here; no list is loaded until the product list arrives.
            proxyTypeId = GlobalData.configProxyTypeList[0].value
            viewBinding.tvType.text = GlobalData.configProxyTypeList[0].label
        }
        // 刷新加载更多控件
        viewBinding.refreshLayout.setOnRefreshListener {
            Clog.d("FiltrateProxyActivity", "SmartRefreshLayout.setOnRefreshListener:Refresh")
            onRefreshListData()
        }
        viewBinding.refreshLayout.setOnLoadMoreListener { onXRefreshLoadMore() }

        // 代理列表（多选模式）
        proxyAdapter = object : BaseRvAdapter2<ProxyIpBean>(null) {
            override fun onCreateItem(viewType: Int): AdapterItem2<ProxyIpBean> {
                return ProxyIpItem(object : ProxyIpItem.ItemCallback {
                    override fun clickDetails(bean: ProxyIpBean, view: View) {
                    }

                    override fun hideMoreButton(): Boolean {
                        return true
                    }

                    override fun isManageMode(): Boolean {
                        return true
                    }

                    // Selection is read straight from the bean, so it survives rebinding and
                    // scrolling but is lost when page 1 replaces the data.
                    override fun isSelected(bean: ProxyIpBean): Boolean {
                        return bean.isSelect
                    }

                    override fun onItemSelected(bean: ProxyIpBean, selected: Boolean) {
                        // Writing the flag on the shared bean keeps the count, the submit state
                        // and the submit filter consistent without a separate selection set.
                        bean.isSelect = selected
                        updateSelectCount()
                        refreshSubmitState()
                    }
                })
            }
        }
        viewBinding.rvList.adapter = proxyAdapter
        viewBinding.rvList.layoutManager = LinearLayoutManager(this)
    }

    private fun bindClickListeners() {
        // 质量筛选：点整行唤起
        viewBinding.rlQualityLayout.setOnFilterFastClickListener {
            showQualityPopup()
        }

        // 类型筛选：点整行唤起
        viewBinding.rlTypeLayout.setOnFilterFastClickListener {
            showTypePopup()
        }

        // 国家筛选：点整行唤起
        viewBinding.rlRegionLayout.setOnFilterFastClickListener {
            showRegionPopup()
        }

        // 提交按钮 → 跳转续费 IP 页面
        viewBinding.tvSubmit.setOnFilterFastClickListener {
            // Gathers selected items across every loaded page, not just the visible ones.
            val selected = proxyAdapter?.data?.filter { it.isSelect } ?: ArrayList()
            if (selected.isEmpty()) {
                ToastHelper.show(resources.getString(com.talbera.transaction.R.string.transaction_please_select_proxy))
                return@setOnFilterFastClickListener
            }
            // If no product has been loaded, the tap does nothing.
            val product = selectedProduct ?: return@setOnFilterFastClickListener
            GlobalJumpUtil.launchRenewIp(this, selected.toMutableList(), product.spuId, proxyTypeId)
        }

        // 全选按钮
        viewBinding.rlSelectAll.setOnFilterFastClickListener {
            toggleSelectAll()
        }
    }

    // ── 弹窗 ──────────────────────────────────────────────────────────────────

    private fun showQualityPopup() {
        // A visible popup blocks a second one; otherwise a fresh popup is built each time, so its
        // selected id reflects the current filter.
        if (qualityPopup?.isShowing == true) return
        // The fourth argument is the currently selected id; with no product yet it is "0".
        qualityPopup = FilterPopupWindow(
            this,
            viewBinding.rlQualityLayout,
            120,
            (selectedProduct?.spuId ?: 0L).toString(),
            onItemClick = { item ->
                selectedProduct = findProductById(item.itemId.toLong())
                viewBinding.tvQuality.text = item.itemName
                onRefreshListData()
            },
            onPopupDismiss = { viewBinding.ivQuality.rotation = 0f }
        )
        qualityPopup?.show(buildProductItems())
        // Flips the arrow while open; onPopupDismiss turns it back.
        viewBinding.ivQuality.rotation = 180f
    }

    private fun showTypePopup() {
        if (typePopup?.isShowing == true) return
        // Picking a type also clears the country, because buildRegionItems switches source lists
        // by type and the old country may not exist in the new list.
        typePopup = FilterPopupWindow(
            this,
            viewBinding.rlTypeLayout,
            160,
            proxyTypeId,
            onItemClick = { item ->
                proxyTypeId = item.itemId
                viewBinding.tvType.text = item.itemName
                // 切换类型时重置国家筛选，更新国家列表数据源
                resetRegionFilter()
                onRefreshListData()
            },
            onPopupDismiss = { viewBinding.ivType.rotation = 0f }
        )
        typePopup?.show(buildProxyTypeItems())
        viewBinding.ivType.rotation = 180f
    }

    private fun showRegionPopup() {
        if (regionPopup?.isShowing == true) return
        regionPopup = FilterPopupWindow(
            this,
            viewBinding.rlRegionLayout,
            120,
            regionId,
            onItemClick = { item ->
                regionId = item.itemId
                viewBinding.tvRegion.text = item.itemName
                updateRegionColor()
                onRefreshListData()
            },
            onPopupDismiss = { viewBinding.ivRegion.rotation = 0f }
        )
        regionPopup?.show(buildRegionItems())
        viewBinding.ivRegion.rotation = 180f
    }

    // ── 辅助方法 ──────────────────────────────────────────────────────────────

    private fun updateRegionColor() {
        // Used only after a country is chosen, marking the filter as active; resetRegionFilter
        // restores the grey text and removes the tint.
        val color = ContextCompat.getColor(this, com.app.biz_variety.R.color.var_color_theme)
        viewBinding.tvRegion.setTextColor(color)
        ImageViewCompat.setImageTintList(viewBinding.ivRegion, ColorStateList.valueOf(color))
    }

    private fun buildProxyTypeItems(): List<PopupItemBean> {
        // Item id is the type value that ends up in proxyTypeId and the request's type.
        return GlobalData.configProxyTypeList.map { PopupItemBean(it.value, it.label) }.toMutableList()
    }

    /** 国家列表根据当前 proxyTypeId 动态选择数据源（IDC 用 idcRegionList，住宅用 houseRegionList） */
    private fun buildRegionItems(): List<PopupItemBean> {
        // Type "3" reads idcRegionList and every other type reads houseRegionList; the country
        // name is both id and label, so regionId holds the country text.
        return if (proxyTypeId == "3") {
            idcRegionList.map { PopupItemBean(it.country, it.country) }.toMutableList()
        } else {
            houseRegionList.map { PopupItemBean(it.country, it.country) }.toMutableList()
        }
    }

    private fun buildProductItems(): List<PopupItemBean> {
        // spuId is turned into text here and parsed back with toLong in the quality popup's click
        // handler.
        return productList.map { PopupItemBean(it.spuId.toString(), it.spuName) }.toMutableList()
    }

    private fun findProductById(spuId: Long): ProductBean? {
        // Returns null for an unknown id, which leaves selectedProduct null and makes the request
        // send spuId "0".
        return productList.firstOrNull { it.spuId == spuId }
    }

    /** 切换代理类型时重置国家筛选 */
    private fun resetRegionFilter() {
        // Empty regionId is what buildProxyRequest sends after a reset.
        regionId = ""
        viewBinding.tvRegion.text = getString(R.string.basic_region)
        viewBinding.tvRegion.setTextColor(
            ContextCompat.getColor(this, com.talbera.bizlibrary.R.color.base_color_666666)
        )
        viewBinding.ivRegion.imageTintList = null
    }

    private fun setAllSelected(isSelected: Boolean) {
        // Touches only pages already loaded; items from later pages arrive with their own flags.
        proxyAdapter?.data?.forEach { it.isSelect = isSelected }
        proxyAdapter?.notifyDataSetChanged()
        updateSelectCount()
        refreshSubmitState()
    }

    private fun toggleSelectAll() {
        // Ignores taps until endSelectAllBusy runs on the next posted message.
        if (selectAllBusy) return
        startSelectAllBusy()
        // The checkbox is flipped by hand and its new state then drives every item, so the box and
        // the items stay in step.
        viewBinding.cbAllSelect.isChecked = !viewBinding.cbAllSelect.isChecked
        setAllSelected(viewBinding.cbAllSelect.isChecked)
        // post runs after the current UI work, including the notifyDataSetChanged pass, before the
        // button is enabled again.
        viewBinding.rvList.post { endSelectAllBusy() }
    }

    private fun startSelectAllBusy() {
        selectAllBusy = true
        updateSelectAllState()
    }

    private fun endSelectAllBusy() {
        // Returns early so a repeated call does not redo the UI update.
        if (!selectAllBusy) return
        selectAllBusy = false
        updateSelectAllState()
    }

    private fun updateSelectAllState() {
        viewBinding.rlSelectAll.isEnabled = !selectAllBusy
        viewBinding.rlSelectAll.isClickable = !selectAllBusy
        viewBinding.rlSelectAll.alpha = if (selectAllBusy) 0.4f else 1f
    }

    private fun buildProxyRequest(): ProxyReqBean {
        // Takes the current filter state; pageNo is 1 after a refresh or the next page during
        // load-more.
        return ProxyReqBean(
            ip = keyword,
            spuId = (selectedProduct?.spuId ?: 0L).toString(),
            type = proxyTypeId,
            country = regionId,
            pageNo = pageNo
        )
    }

    /**
     * pageNo here is the page number the server reported for this result.
     */
    private fun appendProxyPage(list: List<ProxyIpBean>, pageNo: Int) {
        if (pageNo == 1) {
            // A first page replaces everything, so select-all is unchecked to match the new data.
            proxyAdapter?.setData(list)
            viewBinding.cbAllSelect.isChecked = false
        } else {
            proxyAdapter?.addAll(list)
        }
        // Checked after appending, so the empty state shows only when no item is loaded at all.
        if (proxyAdapter == null || proxyAdapter?.data?.size == 0) {
            loadEmpty(
                R.mipmap.basic_ic_status_filtrate_empty,
                resources.getString(R.string.basic_no_eligible_proxy)
            )
        } else {
            loadSuccess()
        }
        // For example, server page 2 sets the field to 3 for the next load-more.
        this.pageNo = pageNo + 1
        updateSelectCount()
    }

    private fun refreshSubmitState() {
        // Submit is enabled only while at least one loaded item is selected.
        val selectedCount = proxyAdapter?.data?.count { it.isSelect } ?: 0
        if (selectedCount > 0) {
            viewBinding.tvSubmit.isEnabled = true
            viewBinding.tvSubmit.setBackgroundResource(R.drawable.basic_theme_bg_btn_enable)
        } else {
            viewBinding.tvSubmit.isEnabled = false
            viewBinding.tvSubmit.setBackgroundResource(R.drawable.basic_theme_bg_btn_unable)
        }
    }

    private fun updateSelectCount() {
        val selectedCount = proxyAdapter?.data?.count { it.isSelect } ?: 0
        // The string resource is a format pattern that takes the selected count.
        val text = String.format(
            getString(R.string.basic_selected_options_count),
            selectedCount
        )
        viewBinding.tvSelectCount.text = text
    }

    /**
     * Retry reloads from page 1 with the current filters.
     */
    override fun clickRefresh() {
        super.clickRefresh()
        onRefreshListData()
    }

    /**
     * Replaces the list with the status view; the action button shows only when functionStr has
     * text, and its tap runs onRefreshClick if given.
     */
    override fun loadEmpty(
        statusImgId: Int?,
        tipStr: String?,
        functionStr: String?,
        onRefreshClick: (() -> Unit)?
    ) {
        viewBinding.layoutStatus.root.visibility = View.VISIBLE
        viewBinding.refreshLayout.visibility = View.GONE
        statusImgId?.let { viewBinding.layoutStatus.ivStatusIcon.setImageResource(it) }
        viewBinding.layoutStatus.tvStatusTips.text = tipStr
        if (functionStr.isNullOrEmpty()) {
            viewBinding.layoutStatus.tvStatusFunction.visibility = View.GONE
        } else {
            viewBinding.layoutStatus.tvStatusFunction.visibility = View.VISIBLE
            viewBinding.layoutStatus.tvStatusFunction.text = functionStr
            viewBinding.layoutStatus.tvStatusFunction.setOnFilterFastClickListener {
                onRefreshClick?.invoke()
            }
        }
    }

    /**
     * A failure always shows the action button, wired to clickRefresh so it reloads page 1.
     */
    override fun loadFail(statusImgId: Int?, tipStr: String) {
        viewBinding.layoutStatus.root.visibility = View.VISIBLE
        viewBinding.refreshLayout.visibility = View.GONE
        statusImgId?.let { viewBinding.layoutStatus.ivStatusIcon.setImageResource(it) }
        viewBinding.layoutStatus.tvStatusTips.text = tipStr
        viewBinding.layoutStatus.tvStatusFunction.visibility = View.VISIBLE
        viewBinding.layoutStatus.tvStatusFunction.setOnFilterFastClickListener {
            clickRefresh()
        }
    }

    override fun loadSuccess() {
        viewBinding.layoutStatus.root.visibility = View.GONE
        viewBinding.refreshLayout.visibility = View.VISIBLE
    }

    fun onRefreshListData() {
        // Restarting at 1 makes appendProxyPage replace the data rather than append.
        pageNo = 1
        viewModel.getProxyList(buildProxyRequest())
    }

    // pageNo 已在上一页加载完成后指向下一页
    fun onXRefreshLoadMore() {
        // pageNo was already advanced by the last appendProxyPage, so no increment is needed here.
        viewModel.getProxyList(buildProxyRequest())
    }

    override fun textChanged(text: String) {
        super.textChanged(text)
        // Every text change stores the keyword and reloads page 1; buildProxyRequest sends it as
        // ip.
        keyword = text
        onRefreshListData()
    }

    /** 监听数据 */
    private fun observeViewModel() {
        // The product list arriving drives the first list load; an empty list leaves the list
        // unloaded.
        viewModel.spuListData().observe(this, EventObserver { result ->
            productList = result
            // 用第一个产品作为质量筛选默认值并立即加载列表
            if (result.isNotEmpty()) {
                selectedProduct = productList[0]
                viewBinding.tvQuality.text = productList[0].spuName
                onRefreshListData()
            }
        })
        // Only logged, so no proxy list is requested when the product list fails.
        viewModel.spuListFailData().observe(this, EventObserver { error ->
            Clog.e("FiltrateProxyActivity", "getSpuSimpleListFail: $error")
        })

        // 监听代理地区数据
        viewModel.proxyRegionData().observe(this, EventObserver { regionInfo ->
            idcRegionList = regionInfo?.idcProxyIpInfo ?: ArrayList()
            // A null region result empties both lists.
            houseRegionList = regionInfo?.houseProxyIpInfo ?: ArrayList()
        })

        viewModel.proxyListData().observe(this, EventObserver {
            // Both finish calls are made, since the result does not say whether a refresh or a
            // load-more started it.
            viewBinding.refreshLayout.finishRefresh(true)
            viewBinding.refreshLayout.finishLoadMore(true)
            val page = it.page
            // A missing page shows the empty state and leaves pageNo unchanged.
            if (page == null) {
                loadEmpty(
                    R.mipmap.basic_ic_status_filtrate_empty,
                    resources.getString(R.string.basic_no_eligible_proxy)
                )
                return@EventObserver
            }
            // For example, pageNo 3 with pageTotal 3 stops load-more; otherwise
            // setNoMoreData(false) re-enables it after an earlier end.
            if (page.pageNo >= page.pageTotal) {
                viewBinding.refreshLayout.finishLoadMoreWithNoMoreData()
            } else {
                viewBinding.refreshLayout.setNoMoreData(false)
            }
            // A null list is treated as an empty page.
            appendProxyPage(it.list ?: ArrayList(), page.pageNo)
        })

        viewModel.proxyListFailData().observe(this, EventObserver { tip ->
            loadFail(tipStr = tip)
            // Finishing with false marks both the refresh and the load-more as failed.
            viewBinding.refreshLayout.finishRefresh(false)
            viewBinding.refreshLayout.finishLoadMore(false)
        })

        // Shows or hides the base class loading indicator.
        viewModel.loadingLiveData.observe(this, EventObserver {
            if (it) startLoad() else endLoad()
        })
    }

    companion object {
        /**
         * ViewModelProvider returns the model already stored for this activity, using the factory
         * only when none exists.
         */
        private fun createViewModel(activity: FiltrateProxyActivity): FiltrateProxyModel {
            return ViewModelProvider(
                activity,
                TransactionViewModelFactory(activity)
            )
                .get(FiltrateProxyModel::class.java)
        }
    }
}
