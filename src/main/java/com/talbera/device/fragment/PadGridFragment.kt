/*
 * Shows the instance list held by a DeviceFragment as a paged grid of PadGridItem cells, loads
 * preview screenshots into the visible cells and opens the player when a preview is clicked.
 * DeviceFragment owns the data and the paging: the load-more listener calls its loadInstances, and
 * each result comes back through onPadListLoaded, which hands the list to the adapter and may
 * restore the scroll position. Screenshot batches arrive through updateScreenshots, are matched by
 * instanceId against visible cells and go to previewLoader, whose callbacks either fill the cell
 * or record the failure and ask DeviceFragment for that instance's status. setSpanCount rebuilds
 * the layout manager, adapter, spacing and scroll listener through initView once the view exists,
 * and the scroll listener keeps instanceId pointing at the first visible instance for later
 * position restores.
 */
package com.talbera.device.fragment

import android.graphics.Bitmap
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talbera.basic.bean.ApiResultPage
import com.talbera.basic.bean.ConnectTimeBean
import com.talbera.basic.bean.InstanceBean
import com.talbera.basic.bean.ScreenshotBean
import com.talbera.basic.global.GlobalData
import com.talbera.basic.global.GlobalJumpUtil
import com.talbera.basic.helper.LogWrite
import com.talbera.basic.helper.SettingUtil
import com.talbera.basic.helper.report.EventTrackingHelper
import com.talbera.basic.utils.DeepCopyUtils
import com.talbera.bizlibrary.activity.BaseActivity2
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.bizlibrary.adapter.BaseRvAdapter2
import com.talbera.bizlibrary.databinding.BaseFragmentListBinding
import com.talbera.bizlibrary.fragment.BaseViewBindingFragment
import com.talbera.device.adapter.PadGridItem
import com.talbera.device.helper.PlayerHelper
import com.talbera.device.helper.PreviewImageLoadCoordinator
import com.talbera.device.listener.ItemPadCallback
import com.talbera.libutil.commonutil.Clog
import com.talbera.libutil.commonutil.DpToPxUtil
import com.talbera.libutil.commonutil.SystemPrint
import com.talbera.libutil.uiutil.LifeCycleChecker
import com.talbera.libutil.uiutil.widget.GridSpacingItemDecoration

class PadGridFragment : BaseViewBindingFragment<BaseFragmentListBinding>() {
    private var deviceFragment: DeviceFragment? = null
    private var adapter: BaseRvAdapter2<InstanceBean>? = null
    private var layoutManager: GridLayoutManager? = null
    /**
     * Written only when the scroll state changes, with the first visible instance, and read only
     * for logging.
     */
    private var currentInstance: InstanceBean? = null
    /**
     * Id of the first visible instance, updated in onScrolled and looked up by
     * restoreScrollPosition when a reload keeps the position; stays 0 until the list has scrolled
     * or laid out once.
     */
    private var instanceId: Long = 0L

    /**
     * Holds at most one entry per instanceId, because onLoadFailed checks for an existing entry
     * before adding, and onLoadSuccess removes the entry for that id.
     */
    private val failedScreenshots = mutableListOf<ScreenshotBean>()
    /**
     * The scope is supplied lazily, so viewLifecycleOwner is read only when a load starts; all
     * loads are cancelled in onDestroyView and whenever screenshots are switched off globally.
     */
    private val previewLoader = PreviewImageLoadCoordinator { viewLifecycleOwner.lifecycleScope }
    /**
     * Column count; it also picks the screenshot scale in loadScreenshot and the list margins in
     * initView.
     */
    private var spanCount = 2
    private var resumed = true
    /**
     * Kept so that initView, which can run again through setSpanCount, can remove the previous
     * listener before adding a new one, instead of stacking listeners.
     */
    private var scrollListener: RecyclerView.OnScrollListener? = null
    /**
     * Kept for the same reason as scrollListener; without the removal each rebuild would add
     * another spacing decoration on top of the old ones.
     */
    private var itemDecoration: RecyclerView.ItemDecoration? = null

    override fun getViewBinding(): BaseFragmentListBinding = BaseFragmentListBinding.inflate(layoutInflater)

    /**
     * Cells without a model and abnormal instances get no request. Quality and scale are appended
     * with a leading "&", so item.url is expected to carry a query string already; the scale
     * follows the column count, e.g. 3 columns give scale=30 and 4 columns give scale=15.
     */
    private fun loadScreenshot(holder: PadGridItem, item: ScreenshotBean) {
        val padCode = holder.model ?: return
        if (PlayerHelper.isAbnormalInstance(padCode)) return

        val quality = SettingUtil.getPreviewQuality()
        val download = when (spanCount) {
            2 -> 50
            3 -> 30
            else -> 15
        }
        val url = item.url + "&quality=$quality&scale=$download"

        Clog.d("screenshotLogic", "宫格.processScreenshotBean：${item.instanceId}")
        previewLoader.load(
            item.instanceId,
            url,
            { bitmap -> onLoadSuccess(holder, item, bitmap) },
            { onLoadFailed(item) }
        )
    }

    private fun clearItemTags() {
        val mLayoutManager = layoutManager ?: return
        val mAdapter = adapter ?: return
        for (i in mAdapter.data.indices) {
            val view = mLayoutManager.findViewByPosition(i) ?: continue
            if (view.tag is PadGridItem) {
                val holder = view.tag as PadGridItem
            }
        }
    }


    /**
     * Scans DeviceFragment's instanceList rather than the adapter data and keeps the index of the
     * last matching id; with ids [7, 9, 12] and padCode 9 it returns 1. A missing list or no match
     * returns 0, which restoreScrollPosition treats as "do not scroll".
     */
    private fun getPadIndex(padCode: Long): Int {
        Clog.d("pay_result_code", "getPadIndexByPadCode:$padCode")
        val items = deviceFragment?.instanceList ?: return 0
        var index = 0
        for (i in items.indices) {
            val item = items[i]
            if (item != null && padCode == item.instanceId) {
                index = i
            }
        }
        return index

    }

    /**
     * Cells are found through the PadGridItem stored in each item view's tag. When nothing is
     * visible, both positions are NO_POSITION (-1), findViewByPosition(-1) gives null, and the
     * result is empty; an exception is only printed, and the items collected so far are still
     * returned.
     */
    private fun getVisiblePadItems(): List<PadGridItem> {
        val items = mutableListOf<PadGridItem>()
        try {
            val mLayoutManager = layoutManager ?: return items
            val first = mLayoutManager.findFirstVisibleItemPosition()
            val last = mLayoutManager.findLastVisibleItemPosition()

            for (i in first..last) {
                val view = mLayoutManager.findViewByPosition(i) ?: continue
                if (view.tag is PadGridItem) {
                    val holder = view.tag as PadGridItem
                    items.add(holder)
                }
            }
        } catch (e: Exception) {
            SystemPrint.out(e.message)
        }
        return items
    }

    /**
     * Only the first failure for an instance queries its status; repeated failures stay silent
     * until a success clears the record.
     */
    private fun onLoadFailed(item: ScreenshotBean) {
        Clog.d("screenshotLogic", "加载失败: ${item.instanceId}")
        val isAlreadyFailed = failedScreenshots.any { it.instanceId == item.instanceId }
        if (!isAlreadyFailed) {
            failedScreenshots.add(item)
            deviceFragment?.queryInstanceStatus(item.instanceId.toString())
        }
    }

    /**
     * Clearing the failure record first means that a later failure for this instance queries its
     * status again.
     */
    private fun onLoadSuccess(holder: PadGridItem, item: ScreenshotBean, bitmap: Bitmap) {
        Clog.d("screenshotLogic", "加载成功: ${item.instanceId}")
        failedScreenshots.removeAll { it.instanceId == item.instanceId }

        holder.setScreenshot(item, bitmap)
    }

    /**
     * The value is stored before the check, so a call made before the view exists only records the
     * column count for the next initView.
     */
    fun setSpanCount(gridRow: Int) {
        spanCount = gridRow
        if (!isViewInit()) return
        initView()
    }

    fun setDeviceFragment(fragment: DeviceFragment?) {
        deviceFragment = fragment
    }

    fun getDeviceFragment(): DeviceFragment? {
        return deviceFragment
    }

    /**
     * Every call creates a fresh layout manager and adapter; the adapter starts from a new list
     * copied out of DeviceFragment's instanceList (the elements are shared), or null when no
     * DeviceFragment is set. Each cell captures the span count it was created with.
     */
    private fun initAdapter(spanCount: Int) {
        layoutManager = object : GridLayoutManager(activity, spanCount) {
        }
        adapter = object : BaseRvAdapter2<InstanceBean>(deviceFragment?.instanceList?.toMutableList()) {
            override fun onCreateItem(viewType: Int): AdapterItem2<InstanceBean> {
                Clog.d("padGridFragment", "PadGridItem onCreateItem :$spanCount")
                return PadGridItem(spanCount, object : ItemPadCallback {
                    // Reports the settings-button event and opens DeviceFragment's manage dialog
                    // for the cell's instance, if the cell has one.
                    override  fun onPadItemClick(padItem: PadGridItem) {
                        EventTrackingHelper.reportInfo("padpage_settingbtn_click", null)
                        padItem.model?.let { deviceFragment?.showDeviceManageDialog(it) }
                    }

                    override fun isPadSelectable(): Boolean {
                        return LifeCycleChecker.isFragmentSurvival(this@PadGridFragment)
                    }

                    // The guards run in order: the fragment is still alive, a DeviceFragment is
                    // set, checkEnterControl does not return true, and the instance is not
                    // abnormal. Any of them failing returns without opening the player.
                    override fun onPreviewClick(
                        previewUrl: String,
                        instanceInfoResponse: InstanceBean
                    ) {

                        if (!LifeCycleChecker.isFragmentSurvival(this@PadGridFragment)) {
                            return
                        }
                        if (deviceFragment == null) {
                            LogWrite.i("player", "error! deviceFragment is null")
                            return
                        }
                        if (PlayerHelper.checkEnterControl()) {
                            LogWrite.i("player", "error! check control fail")
                            Clog.d("player", "checkEnterControl")
                            return
                        }
                        if (PlayerHelper.isAbnormalInstance(instanceInfoResponse)) {
                            LogWrite.i("player", "error! instance is abnormal")
                            return
                        }
                        // The click time is recorded here so the player can measure connection
                        // time from the tap.
                        val connectTimeBean = ConnectTimeBean()
                        connectTimeBean.instanceId = instanceInfoResponse.instanceId
                        connectTimeBean.instanceName = instanceInfoResponse.instanceName
                        connectTimeBean.startClickTime = System.currentTimeMillis()
                        // Stores a deep copy of the whole list in GlobalData, so later paging or
                        // clearing of DeviceFragment's list does not change what the player sees.
                        GlobalData.selectInstanceList = DeepCopyUtils.deepCopyList(
                            deviceFragment?.instanceList!!
                        )

                        GlobalJumpUtil.launchDevicePlayActivity(requireActivity(), instanceInfoResponse,
                            connectTimeBean, previewUrl, deviceFragment?.buildPlayerSwitchContext()
                        )
                    }

                })
            }

            override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
                // Each position takes exactly one column. It is set here, when the adapter is
                // attached to rvList in initView, which happens after this call has created the
                // new layout manager.
                layoutManager?.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        return 1
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        clearItemTags()
    }

    override fun onDestroyView() {
        // Pending preview loads are cancelled before super, while the view and its lifecycle owner
        // still exist, so no callback reaches cells of a destroyed view.
        previewLoader.cancelAll()
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        resumed = false
    }

    override fun onResume() {
        super.onResume()
        resumed = true
    }

    /**
     * Only visible cells are asked to refresh their preview; off-screen cells are handled when
     * they are bound again.
     */
    fun setNotScreenshot() {
        if (!LifeCycleChecker.isFragmentSurvival(this)) {
            return
        }
        for (padItem in getVisiblePadItems()) {
            padItem ?: continue
            padItem.updatePreview()
        }
    }

    /**
     * Visible cells whose instance passes isOperable switch to the loading preview; cells without
     * a model, or whose instance is disabled, in maintenance or offline, stay as they are.
     */
    fun refreshAvailableItems() {
        if (!LifeCycleChecker.isFragmentSurvival(this)) {
            return
        }
        for (padItem in getVisiblePadItems()) {
            padItem ?: continue
            val info = padItem.model ?: continue
            if (!isOperable(info)) {
                continue
            }
            padItem.showLoadingPreview()
        }
    }

    /**
     * When the global screenshot switch is off, pending loads are cancelled and nothing new
     * starts.
     */
    fun updateScreenshots(screenshotList: List<ScreenshotBean>) {
        if (!LifeCycleChecker.isFragmentSurvival(this)) {
            return
        }
        if (!GlobalData.screenshotsOnOff) {
            previewLoader.cancelAll()
            return
        }
        val padList = getVisiblePadItems()

        // Indexed by instanceId, so a later duplicate replaces an earlier one: with entries A and
        // B both for id 5, a visible cell with id 5 loads B.
        val keyMap = mutableMapOf<Long, ScreenshotBean>()
        for (item in screenshotList) {
            keyMap[item.instanceId] = item
        }
        // Only visible cells whose id appears in the batch get a load; a cell without a model
        // finds no entry.
        for (item in padList) {
            val itemInfo = item.model
            val instanceId = itemInfo?.instanceId
            keyMap[instanceId]?.let {
                loadScreenshot(item, it)
            }
        }
    }

    /**
     * A flag counts as set only when it equals 1. With disableMark 0, maintainMark 0 and
     * offlineMark 1 the result is false; a value such as 2 counts as not set.
     */
    private fun isOperable(item: InstanceBean): Boolean {
        val isAbnormal = 1 == item.disableMark
        if (isAbnormal) {
            return false
        }

        val isDead = 1 == item.maintainMark
        if (isDead) {
            return false
        }

        val isOffline = 1 == item.offlineMark
        return !isOffline
    }

    /**
     * 滚到顶部
     */
    fun scrollToTop() {
        Clog.d("toTop", "PadGridListFragment scrollToPosition(0);")
        mBinding.rvList.scrollToPosition(0)
    }

    /**
     * A null page is treated as a failed request: load-more finishes unsuccessfully and the
     * adapter is left untouched.
     */
    fun onPadListLoaded(
        isKeepPosition: Boolean,
        instanceInfoResponseList: List<InstanceBean>,
        apiResultPage: ApiResultPage?
    ) {
        if (!LifeCycleChecker.isFragmentSurvival(this)) return

        if (apiResultPage == null) {
            mBinding.refreshLayout.finishLoadMore(false)
            return
        }

        Clog.d(
            "PadGridFragment",
            "onRequestPadListDone current:${apiResultPage.pageNo} size:${apiResultPage.pageTotal}"
        )
        mBinding.refreshLayout.finishLoadMore(true)
        // For example, pageNo 3 with pageTotal 3 ends paging; pageTotal 0 also ends it from the
        // first page.
        if (apiResultPage.pageNo >= apiResultPage.pageTotal) {
            // 最后一页
            Clog.d("PadGridFragment", "onRequestPadListDone stopLoadMore(true)")
            mBinding.refreshLayout.finishLoadMoreWithNoMoreData()
        } else {
            Clog.d("PadGridFragment", "onRequestPadListDone stopLoadMore(false)")
            mBinding.refreshLayout.setNoMoreData(false)
        }

        // setData is called with the given list for every page; only the first page also restores
        // the scroll position.
        if (apiResultPage.pageNo == 1) {
            adapter?.setData(instanceInfoResponseList)
            restoreScrollPosition(isKeepPosition)
        } else {
            adapter?.setData(instanceInfoResponseList)
        }

    }

    /**
     * When keeping the position, the list jumps to the remembered instance only if its index is
     * above 0 and inside the adapter data: index 8 with 20 items puts item 8 at the top with no
     * offset. Otherwise the list jumps to the top without animation.
     */
    private fun restoreScrollPosition(isKeepPosition: Boolean) {
        val mAdapter = adapter ?: return

        if (isKeepPosition) {
            val pos = getPadIndex(instanceId)
            if (pos > 0 && mAdapter.data.size > pos) {
                layoutManager?.scrollToPositionWithOffset(pos, 0)
            }
        } else {
            Clog.d("PadGridFragment", " mBinding.rvList.smoothScrollToPosition(0) ???????")
            layoutManager?.scrollToPositionWithOffset(0, 0)
        }
    }

    /**
     * Does nothing before initAdapter has created an adapter; each position is notified on its
     * own, in list order.
     */
    fun notifyItemsInserted(posList: List<Int>) {
        if (adapter != null) {
            for (pos in posList) {
                adapter?.notifyItemInserted(pos)
            }
        }
    }

    /**
     * Can run more than once, through setSpanCount, so it replaces the layout manager and adapter
     * and removes the previously stored decoration and scroll listener before adding new ones.
     * Pull-to-refresh is off; only load-more is enabled, and it asks DeviceFragment for the next
     * page.
     */
    override fun initView() {
        Clog.d("PadGridFragment", "initView:$spanCount")
        val mHostFragment = activity as? BaseActivity2

        initAdapter(spanCount)
        mBinding.refreshLayout.setEnableRefresh(false)
        mBinding.refreshLayout.setEnableLoadMore(true)
        mBinding.refreshLayout.setOnLoadMoreListener {
            deviceFragment?.loadInstances()
        }


        // Returning true consumes every touch, so the list cannot be scrolled while DeviceFragment
        // reports that it is clearing the list.
        mBinding.rvList.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                return deviceFragment!!.isListClearing()
            }
        })
        mBinding.rvList.layoutManager = layoutManager
        mBinding.rvList.adapter = adapter
        itemDecoration?.let { mBinding.rvList.removeItemDecoration(it) }
        val decoration = GridSpacingItemDecoration(
            spanCount,
            0,
            false
        )
        mBinding.rvList.addItemDecoration(decoration)
        itemDecoration = decoration
        val layoutParams = mBinding.rvList.layoutParams
        if (layoutParams is ViewGroup.MarginLayoutParams) {
            // Three columns use a 2dp top margin and 7dp side margins; any other count uses no top
            // margin and 5dp side margins. The params are set again so the new margins take
            // effect.
            if (spanCount == 3) {
                layoutParams.topMargin = DpToPxUtil.dip2px(mBinding.rvList.context, 2f)
                layoutParams.leftMargin = DpToPxUtil.dip2px(mBinding.rvList.context, 7f)
                layoutParams.rightMargin = DpToPxUtil.dip2px(mBinding.rvList.context, 7f)
            } else {
                layoutParams.topMargin = DpToPxUtil.dip2px(mBinding.rvList.context, 0f)
                layoutParams.leftMargin = DpToPxUtil.dip2px(mBinding.rvList.context, 5f)
                layoutParams.rightMargin = DpToPxUtil.dip2px(mBinding.rvList.context, 5f)
            }
            mBinding.rvList.layoutParams = layoutParams
        } else {
            Clog.d("PadGridFragment", "skip list margin: layoutParams not MarginLayoutParams")
        }
        scrollListener?.let { mBinding.rvList.removeOnScrollListener(it) }
        mBinding.rvList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // On every scroll-state change the host's to-top button is shown when the first
            // visible position is above 0; position 0 or -1 (empty list) hides it.
            override fun onScrollStateChanged(rv: RecyclerView, newState: Int) {
                super.onScrollStateChanged(rv, newState)
                if (layoutManager == null) {
                    Clog.d("toTop", "mHostFragment.mainCallBack == null")
                    return
                }
                val layoutManager = layoutManager!!
                val fistPosition = layoutManager.findFirstVisibleItemPosition()
                adapter?.data?.let {
                    if (it.size > fistPosition && fistPosition >= 0) {
                        currentInstance = it[fistPosition]
                    }
                }
                Clog.d(
                    "PadGridFragment",
                    "fistPosition " + fistPosition + "instanceName:" + currentInstance?.instanceName
                )
                if (fistPosition > 0) {
                    Clog.d("toTop", "PadGridAdapterPresenter onScrolled setToTopStatus(true)")
                    mHostFragment?.toTopStatus(true)
                } else {
                    Clog.d("toTop", "PadGridAdapterPresenter onScrolled setToTopStatus(false)")
                    mHostFragment?.toTopStatus(false)
                }
            }

            // Only hides the to-top button at position 0; showing it is left to
            // onScrollStateChanged. getOrNull below skips the update when the position is -1 or
            // past the data.
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(rv, dx, dy)
                if (layoutManager == null) {
                    Clog.d("toTop", "mHostFragment.mainCallBack == null")
                    return
                }
                val layoutManager = layoutManager!!
                val fistPosition = layoutManager.findFirstVisibleItemPosition()
                // Also called with 0, 0 after a layout that changes the visible range, so a scroll
                // to the top or a restored position updates the phone that a reload keeps too.
                adapter?.data?.getOrNull(fistPosition)?.let { instanceId = it.instanceId }
                if (fistPosition == 0) {
                    mHostFragment?.toTopStatus(false)
                }
            }
        }.also { scrollListener = it })
    }

    override fun initObserver() {

    }

}
