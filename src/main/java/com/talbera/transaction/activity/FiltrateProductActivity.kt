/*
 * Lets the user pick products for a business type. The product list is requested on create and on
 * refresh, then split by isCustomizedCategory into standard and customized lists. Each non-empty
 * list is shown in its own FiltrateProductFragment through refreshTabs. With both lists the page
 * shows two titled tabs; with only one it switches to title mode and hides the tab bar. Search
 * text goes to the current page if it implements FiltrateSearchHost, and page changes or readiness
 * resend the keyword and tell that page it is visible.
 */
package com.talbera.transaction.activity

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.talbera.basic.bean.ProductBean
import com.talbera.basic.bean.isCustomizedCategory
import com.talbera.basic.global.GlobalData
import com.talbera.bizlibrary.R
import com.talbera.bizlibrary.activity.BaseSearchTabActivity
import com.talbera.bizlibrary.utils.EventObserver
import com.talbera.transaction.biz.filtrate.FiltrateSubmitAction
import com.talbera.transaction.fragment.FiltrateProductFragment
import com.talbera.transaction.fragment.FiltrateSearchHost
import com.talbera.transaction.viewmodel.FiltrateProductModel
import com.talbera.transaction.viewmodel.TransactionViewModelFactory

/**
 * 筛选 - 选择产品规格页
 *
 * 产品列表加载后按标准版 / 定制版分组，通过 refreshTabs() 动态生成页面；
 * 搜索关键词分发给当前页的 [FiltrateSearchHost]。
 */
class FiltrateProductActivity : BaseSearchTabActivity() {

    private val viewModel = lazy { createViewModel(this) }

    private var bizType: String = ""

    /** 来源标签，用于判断是否为兑换码续费 */
    private var from: String = ""

    /**
     * Filled only by showProducts, and also read by hasBothCategories to decide whether the tab
     * bar stays hidden.
     */
    private val standardProducts = mutableListOf<ProductBean>()
    private val customizedProducts = mutableListOf<ProductBean>()


    // ── 数据加载 ──

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // toString on a missing extra gives the text null, whereas from falls back to an empty
        // string.
        bizType = intent.getStringExtra("biz_type").toString()
        from = intent.getStringExtra("from") ?: ""
        setTitleBar(
            getString(com.talbera.basic.R.string.basic_select_cloud_phone),
            searchHintResId = com.talbera.transaction.R.string.transaction_filtrate_search_hint,
            searchCancelResId = com.talbera.basic.R.string.basic_clear
        )
        observeViewModel()
        // pauseLoading precedes each request; resumeLoading is called only on the empty and
        // failure paths, not after a non-empty list.
        getViewModel().pauseLoading()
        requestProductList()
    }

    private fun observeViewModel() {
        getViewModel().run {
            productListLiveData.observe(this@FiltrateProductActivity, EventObserver { productList ->
                if (productList.isNotEmpty()) {
                    showProducts(productList)
                    loadSuccess()
                } else {
                    getViewModel().resumeLoading()
                    loadEmpty(
                        R.mipmap.base_ic_status_empty,
                        resources.getString(com.talbera.transaction.R.string.transaction_product_empty_now)
                    )
                }
            })
            productFailLiveData.observe(this@FiltrateProductActivity, EventObserver {
                getViewModel().resumeLoading()
                loadFail(tipStr = it)
            })
            // Observed without EventObserver, so each Boolean value toggles the loading view
            // directly.
            productLoadingLiveData.observe(this@FiltrateProductActivity) {
                if (it) {
                    startLoad()
                } else {
                    endLoad()
                }
            }
        }
    }

    private fun requestProductList() {
        // The 0L argument and the value from resolveAllProduct are passed the same way on the
        // first load and on refresh.
        getViewModel().loadProductList(
            bizType,
            0L,
            FiltrateSubmitAction.resolveAllProduct(isRedeemCodeRenewal())
        )
    }

    override fun clickRefresh() {
        getViewModel().pauseLoading()
        requestProductList()
    }

    // ── 卡码续费续费判定 ──

    /**
     * 当前是否为兑换码续费来源。
     */
    fun isRedeemCodeRenewal(): Boolean =
        FiltrateSubmitAction.isRedeemCodeRenewal(from)

    // ── 业务数据展示与 Tab 管理 ──

    /**
     * initTabs() 返回空列表，真正的 Tab 布局在数据就绪后
     * 由 showProducts() 通过 refreshTabs() 动态设置。
     */
    override fun initTabs(): List<Fragment> = ArrayList()

    /**
     * initTabs() 返回空列表，不会被调用。
     * 真正的 Fragment 由 showProducts() 通过 refreshTabs() 创建。
     */
    override fun initFragment(position: Int): Fragment {
        // Reaching this would mean the base class built pages from initTabs, which returns no
        // fragments.
        throw UnsupportedOperationException("FiltrateProductActivity uses refreshTabs() after product list loads")
    }

    private fun showProducts(data: List<ProductBean>) {
        // Cleared first so that a refresh replaces the lists instead of appending to them.
        standardProducts.clear()
        customizedProducts.clear()
        for (p in data) {
            if (isCustomizedCategory(p)) {
                customizedProducts.add(p)
            } else {
                standardProducts.add(p)
            }
        }
        val hasStandard = standardProducts.isNotEmpty()
        val hasCustomized = customizedProducts.isNotEmpty()
        if (!hasStandard && !hasCustomized) {
            loadEmpty(
                R.mipmap.base_ic_status_empty,
                resources.getString(com.talbera.transaction.R.string.transaction_product_empty_now)
            )
            return
        }

        // ── 构造最终 Tab 列表：只保留有数据的 Tab ──
        val fragments = ArrayList<Fragment>()
        val titles = ArrayList<String>()

        fun showTitleOnly() {
            showTitleMode()
            updateTabBarVisibility()
        }

        when {
            // Both lists are non-empty: two titled pages, standard first, with the first page
            // selected.
            hasStandard && hasCustomized -> {
                titles.add(getString(com.talbera.basic.R.string.basic_standard_edition))
                titles.add(getString(com.talbera.transaction.R.string.transaction_customized))
                // Each fragment gets its own ArrayList copy, so clearing the activity lists on the
                // next load does not change a page already shown.
                fragments.add(
                    FiltrateProductFragment.newInstance(
                        ArrayList(standardProducts)
                    )
                )
                fragments.add(
                    FiltrateProductFragment.newInstance(
                        ArrayList(customizedProducts)
                    )
                )
                showTabMode()
                refreshTabs(titles, fragments, 0)
            }

            // Only one kind is present: a single untitled page, with title mode hiding the tab
            // bar.
            hasStandard -> {
                fragments.add(
                    FiltrateProductFragment.newInstance(
                        ArrayList(standardProducts)
                    )
                )
                showTitleOnly()
                refreshTabs(emptyList(), fragments, 0)
            }

            else -> {
                fragments.add(
                    FiltrateProductFragment.newInstance(
                        ArrayList(customizedProducts)
                    )
                )
                showTitleOnly()
                refreshTabs(emptyList(), fragments, 0)
            }
        }
    }

    override fun showTitleMode() {
        // After the base title mode runs, the tab bar is hidden again unless both categories have
        // products.
        super.showTitleMode()
        updateTabBarVisibility()
    }

    // ── 搜索宿主 ──

    /**
     * 标准版和定制版未同时有数据时隐藏 TabLayout。
     */
    private fun updateTabBarVisibility() {
        // Only ever hides the bar; this method never makes it visible.
        if (!hasBothCategories()) {
            baseViewBinding.layoutToolbar.tlTabBar.visibility = View.GONE
        }
    }

    private fun hasBothCategories(): Boolean =
        standardProducts.isNotEmpty() && customizedProducts.isNotEmpty()

    /**
     * 切到 Tab 时同步搜索关键词并通知页面可见。
     */
    override fun onTabPageSelected(position: Int) {
        notifySearchKeyword()
        notifyTabVisible(position)
    }

    /**
     * 当前页面就绪时执行关键词同步。
     */
    override fun onViewPageReady() {
        notifySearchKeyword()
        notifyTabVisible(baseViewBinding.vpContent.currentItem)
    }

    override fun textChanged(text: String) {
        getCurrentSearchHost()?.onSearchKeywordChanged(text)
    }

    // ── 关键词通知 ──

    /**
     * 将当前搜索关键词分发到活跃的搜索宿主 Fragment，
     * 关键词为空时让宿主退出搜索模式。
     */
    private fun notifySearchKeyword() {
        val host = getCurrentSearchHost() ?: return

        // An empty keyword makes the page leave search mode rather than search for empty text.
        if (queryKey.isEmpty()) {
            host.exitSearchMode()
        } else {
            host.onSearchKeywordChanged(queryKey)
        }
    }

    // ── 可见性回调 ──

    /**
     * 通知指定位置的 Fragment 已可见。
     *
     * Fragment 尚未添加时，延后到下一轮消息循环再取。
     */
    private fun notifyTabVisible(position: Int) {
        // getOrNull returns null for a position past the end of the page list, which skips the
        // direct call.
        val current = tabFragmentList.getOrNull(position)
        if (current is FiltrateProductFragment && current.isAdded) {
            current.onTabPageVisible()
            return
        }
        // When the fragment is not yet added, the lookup is retried once as the next message on
        // the ViewPager's queue; if the page is still missing or of another type, nothing happens.
        baseViewBinding.vpContent.post {
            (tabFragmentList.getOrNull(position) as? FiltrateProductFragment)
                ?.onTabPageVisible()
        }
    }

    // ── 搜索能力 ──

    private fun getCurrentSearchHost(): FiltrateSearchHost? {
        // Null when the current index has no page or the page is not a FiltrateSearchHost, so
        // callers skip forwarding.
        return baseViewBinding.vpContent.currentItem.let { index ->
            tabFragmentList.getOrNull(index) as? FiltrateSearchHost
        }
    }

    // ── MVVM ──

    private fun getViewModel(): FiltrateProductModel {
        return viewModel.value
    }

    private fun createViewModel(activity: FiltrateProductActivity) =
        ViewModelProvider(activity, TransactionViewModelFactory(activity)).get(
            FiltrateProductModel::class.java
        )

    fun getBizType(): String {
        return bizType
    }

    fun getMaxSkuLimit(): Int {
        // Reads the per-order SKU limit from system config and uses 500 when the key is absent.
        return GlobalData.systemConfigMap["trade_sku_max_limit_per_order"]?.toInt() ?: 500
    }
}
