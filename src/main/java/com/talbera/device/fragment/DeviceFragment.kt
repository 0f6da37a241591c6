/*
 * Hosts the device-instance screen. It swaps one of three child fragments (large, list or grid)
 * into fl_pad_list according to the saved display mode. Paged requests are built from the global
 * keyword, status and group filters plus a local sort code, and results from DeviceModel's
 * LiveData streams are routed to the active child. A refresh loads the group list first; that
 * observer resets to page 1 and calls loadInstances. mInstanceList is the shared accumulated list
 * that children read through instanceList. Bus and process-lifecycle observers are added in
 * registerBusObservers and removed in onDestroyView.
 */
package com.talbera.device.fragment

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.Spanned
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ViewModelProvider
import com.talbera.basic.bean.ApiResultPage
import com.talbera.basic.bean.GroupBean
import com.talbera.basic.bean.InsCountBean
import com.talbera.basic.bean.InstanceBean
import com.talbera.basic.bean.InstanceReqBean
import com.talbera.basic.bean.PlayerSwitchContext
import com.talbera.basic.bean.ScreenshotBean
import com.talbera.basic.bean.groupId
import com.talbera.basic.bean.insStatus
import com.talbera.basic.global.GlobalData
import com.talbera.basic.global.GlobalJumpUtil
import com.talbera.basic.helper.InsDataHelper
import com.talbera.basic.helper.SettingUtil
import com.talbera.basic.helper.report.EventTrackingHelper
import com.talbera.basic.utils.UserInfoOperationUtil
import com.talbera.bizlibrary.dialog.BaseDialog2
import com.talbera.bizlibrary.fragment.BaseViewBindingFragment
import com.talbera.bizlibrary.utils.EventObserver
import com.talbera.bizlibrary.utils.LiveDataBus
import com.talbera.bizlibrary.utils.SystemPrintUtil
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.device.R
import com.talbera.device.databinding.DeviceFragmentDeviceLayoutBinding
import com.talbera.device.dialog.DevManageDialog
import com.talbera.device.dialog.InsFiltrateDialog
import com.talbera.device.helper.DisplayModeHelper
import com.talbera.device.helper.PlayerHelper
import com.talbera.device.listener.PadManageListener
import com.talbera.device.viewmodel.DeviceModel
import com.talbera.device.viewmodel.DeviceViewModelFactory
import com.talbera.libutil.commonutil.AbstractNetworkHelper
import com.talbera.libutil.commonutil.Clog
import com.talbera.libutil.commonutil.DpToPxUtil
import com.talbera.libutil.commonutil.MMKVUtil
import com.talbera.libutil.listener.OnNotDoubleClickListener
import com.talbera.libutil.uiutil.LifeCycleChecker
import com.talbera.libutil.uiutil.widget.ToastHelper
import com.google.gson.JsonObject

/**
 * 调整展示方式：大图、列表、四宫格、九宫格、十六宫格
 * 调整列表规则：名称正序或倒叙，时间正序或倒序
 * 筛选条件：状态、分组
 */
class DeviceFragment : BaseViewBindingFragment<DeviceFragmentDeviceLayoutBinding>(),
    PadManageListener {

    /**
     * Lazy, so the ViewModel is only created on first use. The factory receives this fragment.
     */
    private val viewModelLazy = lazy {
        ViewModelProvider(this, DeviceViewModelFactory(this)).get(DeviceModel::class.java)
    }
    /**
     * Every access goes through the lazy holder, so the first call creates and caches the model.
     */
    private val deviceModel: DeviceModel get() = viewModelLazy.value

    /**
     * The child last committed into fl_pad_list. Screenshot calls check its type, so a list child
     * receives none of them.
     */
    private var currentPadFragment: Fragment? = null
    private var currentFragmentTag: String = ""
    /**
     * The three children are created on first show and reused until removeChildFragments or
     * resetPadFragments drops the references.
     */
    private var padLargeFragment: PadLargeFragment2? = null
    private var padListFragment: PadListFragment? = null
    private var padGridFragment: PadGridFragment? = null

    /**
     * Set from refreshDeviceData's isAutoRefresh and passed to the child in dispatchPadListResult.
     * Only the large branch clears it after use.
     */
    private var isScrollPosition: Boolean = false
    /**
     * While true, the search bar stays open and refreshDisplayByDevice leaves the refresh and
     * purchase icons hidden.
     */
    private var isSearch: Boolean = false
    /**
     * True only during the list clear in refreshDeviceData's logged-out branch. Children can read
     * it through isListClearing.
     */
    private var isClearListTask: Boolean = false  //清空数据事件
    private var isResume: Boolean = true
    @Volatile
    private var mInstanceList: MutableList<InstanceBean> = mutableListOf()
    private var mTempList: MutableList<InstanceBean> = mutableListOf()
    private var currentInstanceIdList: MutableList<String> = mutableListOf()
    /**
     * Groups from the last group-list result, handed to the filter dialog.
     */
    private var groupBeanList = listOf<GroupBean>()
    /**
     * Last count result. updateFilterText and the filter dialog read it.
     */
    private var statusNumBean: InsCountBean? = null //状态数量
    /**
     * Gets one entry per text change, and each delayed task removes one. Only the task that
     * empties the queue sends a request. Example: typing a, ab, abc within 300 ms queues 3
     * entries; the tasks leave 2, 1, then 0, so only the third one reloads.
     */
    private val filterQueue = arrayListOf<String>()
    /**
     * 1 is name ascending, 2 name descending, 3 time ascending, 4 time descending. loadInstances
     * and buildPlayerSwitchContext turn it into sortType/sortWay.
     */
    private var sortStatus = 1  //排序策略
    /**
     * Reset to 1 whenever keyword, sort, filter or mode changes. Only list and grid results move
     * it forward (pageNo + 1).
     */
    private var currentPage = 1  //分页请求-当前云手机设备列表页码

    /**
     * Page metadata from the last dispatch, used for hasMore. It becomes null after a load-more
     * error.
     */
    private var lastPage: ApiResultPage? = null
    /**
     * Kept so the count and status observers can update the dialog while it is visible.
     */
    private var mInsFiltrateDialog: InsFiltrateDialog? = null

    /**
     * 0 means the app has not gone to the background since this fragment was created.
     */
    private var onAppBackgroundTime: Long = 0

    /**
     * Observes the whole process, not just this fragment. ON_STOP records when the app left the
     * foreground; ON_START refreshes if it was away long enough.
     */
    private val lifecycleObserver = object : LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        fun onAppBackground() {
            Clog.d("deviceFragment", "lifecycleObserver onAppBackground")
            onAppBackgroundTime = System.currentTimeMillis()
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        fun onAppForeground() {
            Clog.d("deviceFragment", "lifecycleObserver onAppForeground")
            // currentTimeMillis is in milliseconds, so 300_000 is five minutes. Example: back
            // after 301000 ms gives 301000 > 300000, so it refreshes, keeping scroll position and
            // without a loading view.
            if (onAppBackgroundTime != 0L && System.currentTimeMillis() - onAppBackgroundTime > 300_000) {
                refreshDeviceData(true, false)
            }
        }
    }

    override fun getViewBinding(): DeviceFragmentDeviceLayoutBinding {
        return DeviceFragmentDeviceLayoutBinding.inflate(layoutInflater)
    }

    override fun getDeviceFragment(): DeviceFragment {
        return this
    }

    /**
     * Shows the local loading view only when animating. It then asks the model for the group's
     * list using the current global keyword, with the same flag as the model's loading flag.
     */
    override fun refreshInstances(isShowAnim: Boolean, groupId: Long) {
        if (isShowAnim) {
            startLoad()
        }
        deviceModel.requestInstanceList(groupId, false, GlobalData.filterKeyword, isShowAnim)
    }

    /**
     * Answers from the fragment's lifecycle state via LifeCycleChecker; the instance list is not
     * consulted.
     */
    override fun hasPads(): Boolean {
        return LifeCycleChecker.isFragmentSurvival(this)
    }

    /**
     * 注册观察者
     */
    override fun initObserver() {
        // Bus and process observers are registered together with the model streams below and
        // removed in unregisterObservers.
        registerBusObservers()
        with(deviceModel) {
            // When the filter dialog is open and the result is flagged refreshDialog, only the
            // dialog's counts change and the rest is skipped.
            instanceCountData.observe(this@DeviceFragment, EventObserver { result ->
                Clog.d("InstancePage", "getInstanceStatusNumSuccess")
                statusNumBean = result.data
                if (mInsFiltrateDialog?.isVisible == true && result.refreshDialog) {
                    mInsFiltrateDialog?.setStatusNum(statusNumBean)
                    return@EventObserver
                }
                // Only an unfiltered result (group 0, empty keyword) describes all of the user's
                // devices. So only it is cached under a per-user key and decides isUserHaveDevice.
                if (result.groupId == 0L && result.keyword.isEmpty()) {
                    val userKey = "${MMKVUtil.decodeLong("userId")}user_all_instance_count"
                    MMKVUtil.encode(userKey, statusNumBean?.totalCount)
                    // statusNumBean must be non-null here, as !! enforces.
                    GlobalData.isUserHaveDevice = statusNumBean!!.totalCount > 0
                }
                Clog.d("InstancePage", " mHostFragment.onPagerDataUpdated()：${statusNumBean?.totalCount}")
                updateFilterText(statusNumBean)
                // Rebuilds the child fragment from the device flag and then requests a count with
                // a default request bean, passing on the result's loading flag.
                refreshDisplayByDevice(GlobalData.isUserHaveDevice)
                requestInstanceStatus(result.isShowLoading)
            })
            // first is an error message, second marks a dialog-driven request and third is the
            // loading flag. Errors are shown only when the dialog is open; otherwise the display
            // is rebuilt.
            statusData.observe(this@DeviceFragment, EventObserver {
                if (mInsFiltrateDialog?.isVisible == true && it.second) {
                    val errorMsg = it.first
                    showStatusError(errorMsg)
                    ToastHelper.show(errorMsg)
                } else {
                    val hasDevice = GlobalData.isUserHaveDevice
                    refreshDisplayByDevice(hasDevice)
                    requestInstanceStatus(it.third)
                }
            })
            // Stores the groups and restarts paging at page 1. The second value is the loading
            // flag for the list request.
            groupListData.observe(this@DeviceFragment, EventObserver {
                Clog.d("deviceFragment", " findGroupListSuccess")
                groupBeanList = it.first.data!!
                currentPage = 1
                loadInstances(it.second)
            })
            errorData.observe(this@DeviceFragment, EventObserver {
                showStatusError(it)
            })
            // Page 1 replaces the list; any other page, or a missing page, appends. Example: page
            // 1 with 60 items, then page 2 with 20, gives 80.
            instanceListData.observe(this@DeviceFragment, EventObserver {
                val data = it.data!!
                val instanceList = data.list!!
                Clog.d("deviceFragment", "getInstanceListSuccess:${instanceList.size}")
                val page = data.page
                if (page != null && page.pageNo == 1) {
                    mInstanceList = instanceList
                } else { //上拉加载更多
                    mInstanceList.addAll(instanceList)
                }
                Clog.d("deviceFragment", "mHostFragment.mInstanceList:${mInstanceList.size}")
                // Shows the empty state when nothing matches: always under a status filter, and
                // with status 0 only when a keyword or group filter is set. An unfiltered empty
                // list still goes to the list state.
                if (mInstanceList.isEmpty() && GlobalData.filtrateState != 0) {
                    Clog.d("deviceFragment", "说明没有筛选到满足条件的云手机")
                    showEmptyStatus()
                } else {
                    if (mInstanceList.isEmpty()) {
                        if (GlobalData.filterKeyword.isNotEmpty() || GlobalData.filterGroupId != 0L) {
                            Clog.d("deviceFragment", "说明没有筛选到满足条件的云手机")
                            showEmptyStatus()
                            return@EventObserver
                        }
                    }
                    Clog.d("deviceFragment", "筛选到满足条件的云手机")
                    showListStatus()
                    // The child always receives the full accumulated list, not just this page.
                    dispatchPadListResult(mInstanceList, data.page)
                    // Status is queried only for this page's items that PlayerHelper does not flag
                    // as abnormal. Nothing is queried if none remain.
                    data.list?.filter {
                        val abnormalInstance = PlayerHelper.isAbnormalInstance(it)
                        return@filter !abnormalInstance
                    }?.run {
                        if (isNotEmpty()) {
                            val validIds = InsDataHelper.getInsIds(this)
                            queryInstanceStatus(validIds)
                        }
                    }
                }
            })

            // Example: in list mode, after page 1 succeeds currentPage is 2, so a page-2 failure
            // keeps the list, stops loading, dispatches a null page and toasts. A page-1 failure
            // replaces the list with the error panel. Large mode never moves currentPage, so its
            // errors always take the first path.
            listErrorData.observe(this@DeviceFragment, EventObserver {
                if (1 == currentPage) { //刷新第一页异常
                    showStatusError(it)
                } else {
                    endLoad()
                    dispatchPadListResult(mInstanceList, null)
                    ToastHelper.show(it)
                }
            })
            // Three guards apply in order. shouldTakeScreenshot also starts or disables the
            // child's screenshots as a side effect before anything is pushed.
            screenshotData.observe(this@DeviceFragment, EventObserver {
                if (UserInfoOperationUtil.isUserNotLogin()) {
                    Clog.d("screenshotLogic", "未登录")
                    return@EventObserver
                }
                if (mInstanceList.isEmpty()) {
                    Clog.d("screenshotLogic", "mInstanceList.isEmpty()")
                    return@EventObserver
                }
                if (!shouldTakeScreenshot()) {
                    Clog.d("screenshotLogic", "流量下，设置不截图")
                    return@EventObserver
                }
                pushPreviewBeans(it)
            })
            instanceData.observe(this@DeviceFragment, EventObserver { updateInstance(it) })
        }
    }

    /**
     * Replaces the entry with the same instanceId in place and notifies that one position.
     * Example: a match at index 3 yields positions [3]. An unknown id changes nothing.
     */
    fun updateInstance(instance: InstanceBean) {
        val index = mInstanceList.indexOfFirst { item -> item.instanceId == instance.instanceId }
        if (index == -1) {
            return
        }
        mInstanceList[index] = instance
        val positions = arrayListOf<Int>()
        positions.add(index)
        notifyItemsChanged(positions)
    }

    override fun initView() {
        // The first full load runs with loading shown before any listeners are wired.
        refreshDeviceData(false, true)
        with(mBinding) {
            tvBatchOperation.setOnFilterFastClickListener { //点击批量操作
                // Only posts Unit on the "menu_side_open" bus key; whoever observes that key
                // reacts.
                LiveDataBus.get().with("menu_side_open").postValue(Unit)
                hideSoftInput()
            }
            rlSortLayout.setOnFilterFastClickListener { //排序点击
                showSortPopup()
                hideSoftInput()
            }
            rlDisplayMode.setOnFilterFastClickListener { //切换展示方式
                showDisplayModePopup()
                hideSoftInput()
            }
            rlFilterLayout.setOnFilterFastClickListener { //筛选点击-首先需要判断用户状态，如果没有登录
                hideSoftInput()
                // Logged-out users get no filter dialog; the tap only hides the keyboard.
                if (UserInfoOperationUtil.isUserNotLogin()) {
                    return@setOnFilterFastClickListener
                }
                showFiltrateDialog()
            }
            ivRefresh.setOnFilterFastClickListener { //刷新界面
                refreshDeviceData(false, true)
            }
            // Logged-out users go to login. Otherwise a resource boolean picks the purchase screen
            // or the redemption-code screen.
            ivPurchase.setOnFilterFastClickListener { //购买
                if (UserInfoOperationUtil.isUserNotLogin()) {
                    GlobalJumpUtil.launchLogin2(requireActivity(), "device")
                } else {
                    if (resources.getBoolean(com.app.biz_variety.R.bool.var_switch_transaction)) {
                        GlobalJumpUtil.launchPurchase(requireActivity(), "device_home")
                    } else {
                        GlobalJumpUtil.launchUseRedemptionCodeAddActivity(requireActivity())
                    }
                }
            }
            searchSwitch.setOnFilterFastClickListener { //搜索
                isSearch = true
                updateSearchLayout()
            }
            exitSearch.setOnFilterFastClickListener { //退出搜索
                isSearch = false
                updateSearchLayout()
            }
            tvClear.setOnFilterFastClickListener { //清空
                val text = etSearchText.text
                if (!text.isNullOrEmpty()) {
                    // Clearing goes through setText, so the text watcher updates the keyword and
                    // reloads after the debounce.
                    etSearchText.setText("")
                }
            }
            // On the search action the trimmed text becomes the global keyword and page 1 is
            // reloaded without animation. Returning true consumes the action; other actions return
            // false.
            etSearchText.setOnEditorActionListener { v, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    GlobalData.filterKeyword = v.text.toString().trim()
                    currentPage = 1
                    refreshInstances(isShowAnim = false)
                    true //拦截已经处理过的
                } else {
                    false //没有触发监听
                }
            }
            etSearchText.filters = arrayOf<InputFilter>(object : InputFilter {
                override fun filter(
                    source: CharSequence?,
                    start: Int,
                    end: Int,
                    dest: Spanned?,
                    dstart: Int,
                    dend: Int
                ): CharSequence? {
                    return null
                }
            })
            etSearchText.onFocusChangeListener =
                View.OnFocusChangeListener { v, hasFocus ->
                    if (!hasFocus) {
                        hideSoftInput()
                    }
                }
            etSearchText.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    text: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                }

                // The keyword changes at once, but the request waits 300 ms and is sent only by
                // the last pending task (see filterQueue). It also fires for programmatic
                // setText("").
                override fun afterTextChanged(text: Editable?) {
                    text?.run {
                        GlobalData.filterKeyword = this.toString().trim()
                        filterQueue.add(GlobalData.filterKeyword)
                        etSearchText.postDelayed({
                            if (filterQueue.size > 0) {
                                filterQueue.removeAt(0)
                                if (filterQueue.size == 0) { //最后一次才请求接口
                                    currentPage = 1
                                    refreshInstances(isShowAnim = false)
                                }
                            }
                        }, 300)
                    }
                }
            })
            tvTitle.text = resources.getString(com.app.biz_variety.R.string.var_app_name)
            // Neutral colour only when neither a status nor a group filter is set. The filter
            // dialog's confirm callback applies the same rule.
            if (GlobalData.filtrateState == 0 && GlobalData.filterGroupId == 0L) {
                tvFilter.setTextColor(resources.getColor(com.talbera.basic.R.color.basic_color_333333))
            } else {
                tvFilter.setTextColor(resources.getColor(com.app.biz_variety.R.color.var_color_theme))
            }
        }
    }

    /**
     * Leaving search also empties the field, which through the watcher clears the keyword and
     * reloads.
     */
    private fun updateSearchLayout() {
        with(mBinding) {
            if (isSearch) { //点击搜索
                searchLayout.visibility = View.VISIBLE
                exitSearch.visibility = View.VISIBLE
                ivPurchase.visibility = View.GONE
                ivRefresh.visibility = View.GONE
                searchSwitch.visibility = View.GONE
            } else { //点击退出搜索
                searchLayout.visibility = View.GONE
                exitSearch.visibility = View.GONE
                ivPurchase.visibility = View.VISIBLE
                ivRefresh.visibility = View.VISIBLE
                searchSwitch.visibility = View.VISIBLE
                val text = etSearchText.text
                if (!text.isNullOrEmpty()) {
                    etSearchText.setText("")
                }
            }
        }
    }

    /**
     * Despite its name this asks the model for counts, using a default InstanceReqBean.
     */
    private fun requestInstanceStatus(isShowLoading: Boolean) {
        deviceModel.requestInstanceCount(InstanceReqBean(), isShowLoading)
    }


    /**
     * 根据设备情况刷新界面，
     * @param isUserHaveDevice : 用户设备的数量为0/大于0
     */
    private fun refreshDisplayByDevice(isUserHaveDevice: Boolean) {
        // Does nothing once the fragment is no longer alive. Logged-out users see only the title,
        // and the cached children are dropped.
        if (!LifeCycleChecker.isFragmentSurvival(this)) return
        Clog.d("deviceFragment", "重置云手机列表使用的fragment isUserHaveDevice：${isUserHaveDevice}")
        val fragmentTransaction = childFragmentManager.beginTransaction()
        if (UserInfoOperationUtil.isUserNotLogin()) {
            mBinding.tvTitle.visibility = View.VISIBLE
            mBinding.llFunction.visibility = View.GONE
            mBinding.ivRefresh.visibility = View.GONE
            mBinding.searchSwitch.visibility = View.GONE
            mBinding.tvBatchOperation.visibility = View.GONE
            mBinding.ivPurchase.visibility = View.GONE
            resetPadFragments()
        } else {
            mBinding.tvTitle.visibility = View.GONE
            mBinding.llFunction.visibility = View.VISIBLE
            if (!isSearch) {
                mBinding.ivRefresh.visibility = View.VISIBLE
                mBinding.ivPurchase.visibility = View.VISIBLE
            }
            mBinding.tvBatchOperation.visibility = View.VISIBLE
        }
        val displayMode: String = DisplayModeHelper.getCurrentDisplayMode()
        Clog.d("deviceFragment", "displayMode：$displayMode")
        // A user without devices is forced to large mode, and that mode is saved. Example: saved
        // 9box with no devices gives large, and large stays saved afterwards.
        if (!isUserHaveDevice || displayMode == "display_mode_large") {
            Clog.d("deviceFragment", "initPadLargeFragment")
            DisplayModeHelper.saveCurrentDisplayMode("display_mode_large")
            showLargeFragment(fragmentTransaction)
        } else {
            // Any mode other than large or list, including an unknown one, takes the grid path.
            if (displayMode == "display_mode_list") {
                Clog.d("deviceFragment", "initPadListFragment")
                showListFragment(fragmentTransaction)
            } else {
                Clog.d("deviceFragment", "initPadGridFragment")
                showGridFragment(fragmentTransaction, displayMode)
            }
        }
        // Reports the display mode read above under the "home_page" event.
        val json = JsonObject()
        json.addProperty("mode", displayMode)
        EventTrackingHelper.reportInfo("home_page", json)
    }
    /**
     * Logged-out users go to login, and users without devices only get a toast. Otherwise the mode
     * is saved, old children are removed so fresh ones are built, paging and the list are reset,
     * and the list reloads with animation.
     */
    private fun applyDisplayMode(displayMode: String) {
        if (UserInfoOperationUtil.isUserNotLogin()) {
            GlobalJumpUtil.launchLogin2(requireActivity(), "setting_loginout_click")
        } else if (!GlobalData.isUserHaveDevice) {
            val tip = String.format(
                resources.getString(R.string.device_display_cannot_switched),
                resources.getString(com.talbera.basic.R.string.basic_subscribe)
            )
            ToastHelper.show(tip)
        } else {
            DisplayModeHelper.saveCurrentDisplayMode(displayMode)
            removeChildFragments()
            currentPage = 1
            mInstanceList.clear()
            val transaction = childFragmentManager.beginTransaction()
            if ("display_mode_large" == displayMode) {
                showLargeFragment(transaction)
            } else if ("display_mode_list" == displayMode) {
                showListFragment(transaction)
            } else {
                showGridFragment(transaction, displayMode)
            }
            refreshInstances(isShowAnim = true) //切换排列方式状态
        }
    }
    /**
     * Highlights the row of the saved mode; the textViews order matches displayModes. An unknown
     * mode gives index -1 and leaves every row as inflated.
     */
    private fun updateDisplayModeColors(dialogView: View) {
        val displayMode = DisplayModeHelper.getCurrentDisplayMode()
        val tvLarge = dialogView.findViewById<TextView>(R.id.tv_large)
        val tvList = dialogView.findViewById<TextView>(R.id.tv_list)
        val tv4Grid = dialogView.findViewById<TextView>(R.id.tv_4_grid)
        val tv9Grid = dialogView.findViewById<TextView>(R.id.tv_9_grid)
        val tv16Grid = dialogView.findViewById<TextView>(R.id.tv_16_grid)
        val textViews =
            listOf(tvLarge, tvList, tv4Grid, tv9Grid, tv16Grid)

        // 定义展示模式
        val displayModes = listOf(
            "display_mode_large",
            "display_mode_list",
            "display_mode_4box",
            "display_mode_9box",
            "display_mode_16box"
        )

        // 定义颜色
        val activeColor = com.app.biz_variety.R.color.var_color_theme
        val inactiveColor = com.talbera.basic.R.color.basic_color_999999

        // 更新 TextView 的颜色
        val index = displayModes.indexOf(displayMode)
        if (index >= 0) { // 确保索引有效
            textViews.forEachIndexed { i, textView ->
                textView.setTextColor(
                    ContextCompat.getColor(
                        requireActivity(),
                        if (i == index) activeColor else inactiveColor
                    )
                )
            }
        }
    }
    /**
     * Reports the tapped mode before applying it. Applying may still be refused for logged-out
     * users or users without devices.
     */
    private fun onDisplayModeSelected(deviceDisplayMode: String) {
        val json = JsonObject()
        json.addProperty("mode", deviceDisplayMode)
        EventTrackingHelper.reportInfo("home_click_display_mode", json)
        applyDisplayMode(deviceDisplayMode)
    }
    /**
     * Picks the count matching the global status filter. Example: filtrateState -1 shows
     * offlineCount; an unlisted state shows 0. A null bean leaves the label unchanged.
     */
    private fun updateFilterText(numBean: InsCountBean?) {
        numBean ?: return
        val instanceStatus: Int = when (GlobalData.filtrateState) {
            -4 -> numBean.disableCount
            3 -> numBean.expiringCount
            -2 -> numBean.maintainCount
            -1 -> numBean.offlineCount
            0 -> numBean.totalCount
            1 -> numBean.onlineCount
            else -> 0
        }
        mBinding.tvFilter.text = String.format(
            "${resources.getString(com.talbera.basic.R.string.basic_filter)}(%s)",
            instanceStatus
        )
    }
    /**
     * Only clears the cached references; fragments already attached are not removed here. The
     * filter label is set to show 0.
     */
    private fun resetPadFragments() {
        padLargeFragment = null
        padGridFragment = null
        padListFragment = null

        mBinding.tvFilter.text = String.format(
            "${resources.getString(com.talbera.basic.R.string.basic_filter)}(%s)",
            0
        )
    }

    /**
     * 根据预览设置和网络类型决定是否刷新截图
     */
    private fun shouldTakeScreenshot(): Boolean {
        // Preview type 0 always refreshes and type 2 refreshes only on Wi-Fi. Any other case tells
        // the child not to take screenshots. The refresh or disable happens here, before the
        // caller pushes data.
        val previewShowType = SettingUtil.getPreviewShowType()
        val wifi = AbstractNetworkHelper.isWifi(requireActivity())
        Clog.d("ScreenshotThread", "界面显示正在获取截图")
        if (previewShowType == 0) {
            refreshPadScreenshots()
            return true
        } else if (previewShowType == 2 && wifi) { //wifi下开启自动预览
            refreshPadScreenshots()
            return true
        } else {
            setNotScreenshot()
            return false
        }
    }

    /**
     * Only large and grid children take screenshots; in list mode the data is dropped. An empty
     * list is ignored.
     */
    private fun pushPreviewBeans(dataList: MutableList<ScreenshotBean>) {
        if (dataList.isEmpty()) return
        when (val fragment = currentPadFragment) {
            is PadLargeFragment2 -> fragment.showScreenshots(dataList)
            is PadGridFragment -> fragment.updateScreenshots(dataList)
        }
    }
    /**
     * 按实例 id 查询云手机状态
     * @param insIds 实例 id 字符串
     */
    fun queryInstanceStatus(insIds: String) {
        deviceModel.loadInstanceStatus(insIds)
    }
    /**
     * Only the active sort row is recoloured. The view is inflated fresh each time, so the other
     * row keeps its layout defaults.
     */
    private fun updateSortIcons(sortStatus: Int, dialogView: View) {
        val nameTextView = dialogView.findViewById<TextView>(R.id.sort_name_tv)
        val nameImageView = dialogView.findViewById<AppCompatImageView>(R.id.sort_name_img)
        val timeTextView = dialogView.findViewById<TextView>(R.id.sort_time_tv)
        val timeImageView = dialogView.findViewById<AppCompatImageView>(R.id.sort_time_img)
        val color = com.app.biz_variety.R.color.var_color_theme
        when (sortStatus) {
            1 -> { //name_asce
                nameTextView.setTextColor(resources.getColor(color))
                nameImageView.setImageResource(R.drawable.device_ic_sort_asce)
                nameImageView.setColorFilter(resources.getColor(color))
            }
            2 -> { //name_desc
                nameTextView.setTextColor(resources.getColor(color))
                nameImageView.setImageResource(R.drawable.device_ic_sort_desc)
                nameImageView.setColorFilter(resources.getColor(color))
            }
            3 -> { //time_asce
                timeTextView.setTextColor(resources.getColor(color))
                timeImageView.setImageResource(R.drawable.device_ic_sort_asce)
                timeImageView.setColorFilter(resources.getColor(color))
            }
            4 -> { //time_desc
                timeTextView.setTextColor(resources.getColor(color))
                timeImageView.setImageResource(R.drawable.device_ic_sort_desc)
                timeImageView.setColorFilter(resources.getColor(color))
            }
        }
    }

    private fun showGridFragment(ft: FragmentTransaction, displayMode: String) {
        // 16box gives 4 columns and 9box gives 3. 4box or any other mode gives 2.
        val spanCount = if (displayMode == "display_mode_16box") {
            4
        } else if (displayMode == "display_mode_9box") {
            3
        } else {
            2
        }
        if (padGridFragment == null) {
            padGridFragment = PadGridFragment()
            padGridFragment!!.setDeviceFragment(this)
        }
        currentPadFragment = padGridFragment
        currentFragmentTag = "padGridListFragment"
        // commitNowAllowingStateLoss runs the replace synchronously, so the child is attached
        // before setSpanCount below.
        ft.replace(
            R.id.fl_pad_list,
            padGridFragment!!,
            currentFragmentTag
        ).commitNowAllowingStateLoss()

        padGridFragment?.setSpanCount(spanCount)
    }

    /**
     * Rebuilds the same filter, sort, group and keyword request that loadInstances sends, so a
     * caller can keep paging from currentPage.
     */
    fun buildPlayerSwitchContext(): PlayerSwitchContext {
        val listSnapshot = lastPage
        val payload = InstanceReqBean().apply {
            keyword = GlobalData.filterKeyword
            when (GlobalData.filtrateState) {
                -4 -> disable = 1
                1 -> online = 1
                3 -> expiringSoon = 1
                -2 -> maintain = 1
                -1 -> offline = 1
            }
            when (sortStatus) {
                1 -> {
                    sortType = 1
                    sortWay = 1
                }

                2 -> {
                    sortType = 1
                    sortWay = 2
                }

                3 -> {
                    sortType = 2
                    sortWay = 1
                }

                4 -> {
                    sortType = 2
                    sortWay = 2
                }
            }
            groupId = GlobalData.filterGroupId
        }
        return PlayerSwitchContext(
            instanceSource = "default",
            groupId = GlobalData.filterGroupId,
            requestBean = payload,
            nextPage = currentPage,
            hasMore = listSnapshot?.run { pageNo < pageTotal } ?: false,
            pageSize = 60,
            listStylePreset = "simple"
        )
    }

    private fun showListFragment(ft: FragmentTransaction) {
        if (padListFragment == null) {
            padListFragment = PadListFragment()
            padListFragment!!.setDeviceFragment(this)
        }
        currentFragmentTag = "padListFragment"
        currentPadFragment = padListFragment
        ft.replace(
            R.id.fl_pad_list,
            padListFragment!!,
            currentFragmentTag
        ).commitNowAllowingStateLoss()
    }

    /**
     * Only visible list or grid children scroll; the large child is not asked.
     */
    private fun scrollPadsToTop() {
        Clog.d("toTop", "DevicePagerPresenter setToTop")
        if (padGridFragment?.isHidden == false) {
            padGridFragment!!.scrollToTop()
        }
        if (padListFragment?.isHidden == false) {
            padListFragment!!.scrollToTop()
        }
    }

    fun showDeviceManageDialog(instanceBean: InstanceBean) {
        // Returns early when the fragment has no activity.
        activity?.supportFragmentManager ?: return
        val dialog: BaseDialog2<*> = DevManageDialog.create(instanceBean, this)
        dialog.show(activity?.supportFragmentManager!!)
    }

    /**
     * 刷新云手机数据
     *
     * @param isAutoRefresh：是否保留列表位置
     * @param isShowLoading：是否显示loading
     */
    fun refreshDeviceData(isAutoRefresh: Boolean, isShowLoading: Boolean) {
        // The scroll flag is stored for the next dispatch, and needRefreshDevice is cleared before
        // anything else.
        isScrollPosition = isAutoRefresh
        GlobalData.needRefreshDevice = false
        // For a logged-out user the list is emptied while isClearListTask is true, then the
        // no-device display is shown; nothing is requested.
        if (UserInfoOperationUtil.isUserNotLogin()) {
            isClearListTask = true
            mInstanceList.clear()
            isClearListTask = false
            refreshDisplayByDevice(false)
            return
        }
        Clog.d("deviceFragment", " deviceDataRefresh isAutoRefresh:$isAutoRefresh")
        // Resets the model, then loads groups, whose observer starts page 1 through loadInstances.
        // refreshInstances then requests the list as well.
        deviceModel.resetData()
        deviceModel.loadGroupList()
        refreshInstances(isShowLoading)
    }

    /**
     * Exposes the current list object without copying. After a page-1 result replaces
     * mInstanceList, a reference read earlier no longer follows it.
     */
    val instanceList: List<InstanceBean>
        get() = mInstanceList

    fun isListClearing(): Boolean {
        return isClearListTask
    }

    private fun hideSoftInput() {
        // A detached fragment has no context, so the call is skipped.
        val inputMethodManager =
            context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        inputMethodManager?.hideSoftInputFromWindow(mBinding.etSearchText.windowToken, 0)
    }

    private fun registerBusObservers() {
        // Added here and removed in unregisterObservers, so each register needs a matching
        // removal.
        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
        LiveDataBus.get().registerWith("purpose_screenshots_on_off")
            ?.observe(viewLifecycleOwner) { value ->
                setScreenshotsEnabled(value as Boolean)
            }
        LiveDataBus.get().registerWith("purpose_to_top")?.observe(viewLifecycleOwner) {
            scrollPadsToTop()
        }
        // 注册观察者
        LiveDataBus.get().registerWith("refresh_instance_info")
            ?.observe(viewLifecycleOwner) { value ->
                val instanceLong = value as Long
                Clog.d("refreshInstance", "收到刷新单台云手机通知 instanceId:$instanceLong")
                // The refreshed instance comes back through instanceData into updateInstance.
                deviceModel.refreshSingleInstance(instanceLong)
            }
    }

    private fun removeChildFragments() {
        // Removes only children whose reference is set and whose tag is found, and nulls each
        // reference so the next show builds a new one. Uses commit(), not a synchronous commit.
        // Exceptions are printed, not rethrown.
        if (!LifeCycleChecker.isFragmentSurvival(this)) return
        try {
            val fragmentTransaction = childFragmentManager.beginTransaction()
            if (padLargeFragment != null && childFragmentManager.findFragmentByTag("padLargeFragment") != null) {
                fragmentTransaction.remove(padLargeFragment!!)
                padLargeFragment = null
            }

            if (padListFragment != null && childFragmentManager.findFragmentByTag("padListFragment") != null) {
                fragmentTransaction.remove(padListFragment!!)
                padListFragment = null
            }

            if (padGridFragment != null && childFragmentManager.findFragmentByTag("padGridFragment") != null) {
                fragmentTransaction.remove(padGridFragment!!)
                padGridFragment = null
            }
            fragmentTransaction.commit()
        } catch (e: Exception) {
            SystemPrintUtil.out(e.message)
        }
    }
    private fun showFiltrateDialog() {
        // Each call creates a new dialog from the current groups, counts and global filters.
        mInsFiltrateDialog = InsFiltrateDialog.newInstance(
            groupBeanList, statusNumBean, GlobalData.filtrateState,
            GlobalData.filterGroupId, {
            // This callback requests a list for the picked group (0 when none) with the second
            // flag set and no loading.
            deviceModel.requestInstanceList(
                it?.groupId ?: 0L, true,
                GlobalData.filterKeyword, false
            )
        }, {
            // On confirm the status and group become the global filters, paging restarts at 1, the
            // label colour follows the same rule as initView, and the list reloads with animation.
            GlobalData.filtrateState = it.insStatus
            GlobalData.filterGroupId = it.groupId
            currentPage = 1
            if (it.insStatus == 0 && it.groupId == 0L) {
                mBinding.tvFilter.setTextColor(resources.getColor(com.talbera.basic.R.color.basic_color_333333))
            } else {
                mBinding.tvFilter.setTextColor(resources.getColor(com.app.biz_variety.R.color.var_color_theme))
            }
            refreshInstances(isShowAnim = true)
        })
        Clog.d("FiltratePresenter", "showFiltrateDialog groupBeanList:${groupBeanList.size}")
        mInsFiltrateDialog?.show(requireActivity().supportFragmentManager, "InsFiltrateDialog")
    }
    /**
     * Hides the list and shows the status panel with the abnormal icon. With a code the tip reads
     * message(code), for example "err(7)".
     */
    private fun showStatusError(errorMsg: String, errorCode: Int? = null) {
        endLoad()
        mBinding.llDeviceStatus.visibility = View.VISIBLE
        mBinding.flPadList.visibility = View.GONE
        mBinding.ivStatusIcon.setImageResource(com.talbera.bizlibrary.R.mipmap.base_ic_status_abnormal)
        if (errorCode == null) {
            mBinding.tvStatusTips.text = errorMsg
        } else {
            mBinding.tvStatusTips.text = "$errorMsg($errorCode)"
        }
    }
    /**
     * Same panel with the empty icon and a fixed message.
     */
    private fun showEmptyStatus() {
        endLoad()
        mBinding.llDeviceStatus.visibility = View.VISIBLE
        mBinding.flPadList.visibility = View.GONE
        mBinding.ivStatusIcon.setImageResource(com.talbera.bizlibrary.R.mipmap.base_ic_status_empty)
        mBinding.tvStatusTips.setText(R.string.device_no_eligible_could_phone)
    }
    private fun showListStatus() {
        endLoad()
        mBinding.llDeviceStatus.visibility = View.GONE
        mBinding.flPadList.visibility = View.VISIBLE
    }
    /**
     * Writes the global screenshot switch; onPause and onResume also write it.
     */
    private fun setScreenshotsEnabled(onOff: Boolean) {
        GlobalData.screenshotsOnOff = onOff
    }
    /**
     * Tapping name toggles between 1 and 2, and tapping time toggles between 3 and 4. Example: at
     * 2, tapping time gives 3 (time ascending). Each tap closes the popup, resets to page 1 and
     * reloads without animation.
     */
    private fun showSortPopup() {
        val inflater = LayoutInflater.from(requireContext())
        val dialogView = inflater.inflate(R.layout.device_popupwindow_sort, null)
        updateSortIcons(sortStatus, dialogView)
        val popupWindow = PopupWindow(
            dialogView,
            DpToPxUtil.dip2px(requireContext(), 120F), // 弹窗的宽度
            ViewGroup.LayoutParams.WRAP_CONTENT, // 弹窗的高度
            true
        )
        // Raw pixels, not converted from dp like the width.
        val offsetX = -80 // 向左偏移的像素值
        val offsetY = 0 // 垂直偏移量
        popupWindow.showAsDropDown(mBinding.tvSort, offsetX, offsetY)
        val sortNameView = dialogView.findViewById<View>(R.id.sort_by_name) //升序降序
        val sortTimeView = dialogView.findViewById<View>(R.id.sort_by_time) //时间倒序,时间升序
        sortNameView.setOnClickListener(object : OnNotDoubleClickListener() {
            override fun onNotDoubleClick(v: View) {
                // 点击名称时，切换排序类型
                sortStatus = if (sortStatus == 1) 2 else 1 // 如果升序，则点击后变为降序，反之亦然
                // 关闭弹出框
                popupWindow.dismiss()
                currentPage = 1
                // 刷新数据
                refreshInstances(isShowAnim = false)
            }
        })
        sortTimeView.setOnClickListener(object : OnNotDoubleClickListener() {
            override fun onNotDoubleClick(v: View) {
                // 点击时间时，切换排序类型

                sortStatus = if (sortStatus == 3) 4 else 3 // 如果升序，则点击后变为降序，反之亦然
                // 关闭弹出框
                popupWindow.dismiss()
                currentPage = 1
                // 刷新数据
                refreshInstances(isShowAnim = false)
            }
        })
    }

    private fun showDisplayModePopup() {
        val inflater = LayoutInflater.from(requireContext())
        val dialogView = inflater.inflate(R.layout.device_popupwindow_display_mode, null)
        updateDisplayModeColors(dialogView)
        // The arrow stays rotated while the popup is open; the dismiss listener sets it back to 0.
        mBinding.ivDisplayMode.rotation = 180f
        val popupWidth = DpToPxUtil.dip2px(requireContext(), 120F)
        val popupHeight = ViewGroup.LayoutParams.WRAP_CONTENT
        // 创建 PopupWindow
        val popupWindow = PopupWindow(dialogView, popupWidth, popupHeight, true)
        val offsetX = -190 // 向左偏移的像素值
        val offsetY = 0
        popupWindow.showAsDropDown(mBinding.ivDisplayMode, offsetX, offsetY)
        // 设置点击事件
        val tvLarge = dialogView.findViewById<TextView>(R.id.tv_large)
        val tvList = dialogView.findViewById<TextView>(R.id.tv_list)
        val tv4Grid = dialogView.findViewById<TextView>(R.id.tv_4_grid)
        val tv9Grid = dialogView.findViewById<TextView>(R.id.tv_9_grid)
        val tv16Grid = dialogView.findViewById<TextView>(R.id.tv_16_grid)
        tvLarge.setOnClickListener(object : OnNotDoubleClickListener() {
            override fun onNotDoubleClick(v: View) {
                onDisplayModeSelected("display_mode_large")
                popupWindow.dismiss()
            }
        })

        tvList.setOnClickListener(object : OnNotDoubleClickListener() {
            override fun onNotDoubleClick(v: View) {
                onDisplayModeSelected("display_mode_list")
                popupWindow.dismiss()
            }
        })

        tv4Grid.setOnClickListener(object : OnNotDoubleClickListener() {
            override fun onNotDoubleClick(v: View) {
                onDisplayModeSelected("display_mode_4box")
                popupWindow.dismiss()
            }
        })

        tv9Grid.setOnClickListener(object : OnNotDoubleClickListener() {
            override fun onNotDoubleClick(v: View) {
                onDisplayModeSelected("display_mode_9box")
                popupWindow.dismiss()
            }
        })

        tv16Grid.setOnClickListener(object : OnNotDoubleClickListener() {
            override fun onNotDoubleClick(v: View) {
                onDisplayModeSelected("display_mode_16box")
                popupWindow.dismiss()
            }
        })
        popupWindow.setOnDismissListener {
            mBinding.ivDisplayMode.rotation = 0f
        }
    }

    /**
     * The large child is given this fragment through its deviceFragment property, unlike the other
     * two, which use setDeviceFragment.
     */
    private fun showLargeFragment(ft: FragmentTransaction) {
        if (padLargeFragment == null) {
            Clog.d("deviceFragment", "new PadLargeFragment()")
            padLargeFragment = PadLargeFragment2()
            padLargeFragment!!.deviceFragment = this
        }
        currentPadFragment = padLargeFragment
        currentFragmentTag = "padLargeFragment"
        ft.replace(
            R.id.fl_pad_list,
            padLargeFragment!!,
            currentFragmentTag
        ).commitNowAllowingStateLoss()
    }
    /**
     * Large children start screenshots and grid children refresh their available items; list
     * children are skipped.
     */
    private fun refreshPadScreenshots() {
        when (val fragment = currentPadFragment) {
            is PadLargeFragment2 -> fragment.startScreenshot()
            is PadGridFragment -> fragment.refreshAvailableItems()
        }
    }

    private fun setNotScreenshot() {
        when (val fragment = currentPadFragment) {
            is PadLargeFragment2 -> fragment.setNotScreenshot()
            is PadGridFragment -> fragment.setNotScreenshot()
        }
    }

    /**
     * Large mode asks for 300 items per page and every other mode for 60. Page 1 empties the
     * accumulated list before the request.
     */
    fun loadInstances(isShowLoading: Boolean = true) {
        val pageSize = if (DisplayModeHelper.getCurrentDisplayMode() == "display_mode_large") {
            300
        } else {
            60
        }
        if (currentPage == 1) {
            mInstanceList.clear()
        }
        val instanceReqBean = InstanceReqBean()
        instanceReqBean.keyword = GlobalData.filterKeyword
        // Status 0 or any unlisted value sets no flag, so all statuses are requested.
        when (GlobalData.filtrateState) {
            -4 -> {
                instanceReqBean.disable = 1
            }

            1 -> {
                instanceReqBean.online = 1
            }

            3 -> {
                instanceReqBean.expiringSoon = 1
            }

            -2 -> {
                instanceReqBean.maintain = 1
            }

            -1 -> {
                instanceReqBean.offline = 1
            }
        }
        // sortType 1 is name and 2 is time; sortWay 1 is ascending and 2 descending, matching the
        // labels in updateSortIcons.
        when (sortStatus) {
            1 -> {
                instanceReqBean.sortType = 1
                instanceReqBean.sortWay = 1
            }

            2 -> {
                instanceReqBean.sortType = 1
                instanceReqBean.sortWay = 2
            }

            3 -> {
                instanceReqBean.sortType = 2
                instanceReqBean.sortWay = 1
            }

            4 -> {
                instanceReqBean.sortType = 2
                instanceReqBean.sortWay = 2
            }
        }
        instanceReqBean.groupId = GlobalData.filterGroupId
        deviceModel.requestInstances(
            reqBean = instanceReqBean,
            pageNo = currentPage,
            pageSize = pageSize,
            isShowLoading = isShowLoading
        )
    }
    /**
     * Stores the page for hasMore and dispatches by the saved mode. A child that is missing gets
     * nothing.
     */
    private fun dispatchPadListResult(instances: List<InstanceBean>, pageBean: ApiResultPage?) {
        lastPage = pageBean
        val currentDisplayMode = DisplayModeHelper.getCurrentDisplayMode()
        if (currentDisplayMode == "display_mode_large") {
            when {
                (padLargeFragment == null) -> Clog.d(
                    "deviceFragment",
                    "padLargeFragment == null!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!"
                )
                else -> {
                    Clog.d("DataTreating", "DevicePagerPresenter")
                    Clog.d("deviceFragment", "onRequestPadListDone(isScrollPosition):${isScrollPosition}")
                    // The large child receives only the scroll flag. currentPage is not advanced
                    // in this mode.
                    padLargeFragment!!.onInstanceListUpdated(isScrollPosition)
                    isScrollPosition = false
                }
            }
        } else if (currentDisplayMode == "display_mode_list") {
            when {
                (padListFragment == null) -> return
                else -> {
                    if (pageBean != null) {
                        // The next request continues after this page. Example: pageNo 3 sets
                        // currentPage to 4. A null page (load error) leaves it unchanged.
                        currentPage = pageBean.pageNo + 1
                    }
                    padListFragment!!.onPadListLoaded(isScrollPosition, instances, pageBean)
                }
            }

        } else {
            when {
                (padGridFragment == null) -> return
                else -> {
                    if (pageBean != null) {
                        currentPage = pageBean.pageNo + 1
                    }
                    padGridFragment!!.onPadListLoaded(isScrollPosition, instances, pageBean)
                }
            }
        }
    }
    /**
     * Checks large, then list, then grid, and notifies only the first cached child found. The call
     * is posted to the UI thread, and skipped when there is no activity.
     */
    private fun notifyItemsChanged(positions: List<Int>) {
        when {
            padLargeFragment != null -> {
                activity?.runOnUiThread {
                    padLargeFragment!!.refreshVisiblePages(positions)
                }
            }
            padListFragment != null -> {
                activity?.runOnUiThread {
                    padListFragment!!.updateItems(positions)
                }
            }
            padGridFragment != null -> {
                activity?.runOnUiThread {
                    padGridFragment!!.notifyItemsInserted(positions)
                }
            }
            else -> {}
        }
    }
    private fun unregisterObservers() {
        // Removes all three bus keys registered in registerBusObservers, then the process
        // observer.
        LiveDataBus.get().removeKey("purpose_screenshots_on_off", "purpose_to_top", "refresh_instance_info")
        ProcessLifecycleOwner.get().lifecycle.removeObserver(lifecycleObserver)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        unregisterObservers()
    }
    override fun onPause() {
        super.onPause()
        // Screenshots are switched off globally while this fragment is not resumed.
        GlobalData.screenshotsOnOff = false
        isResume = false
    }

    override fun onResume() {
        super.onResume()
        // Only when another part of the program set needRefreshDevice. refreshDeviceData clears
        // the flag and keeps the scroll position while showing loading.
        if (GlobalData.needRefreshDevice) {
            Clog.d("deviceFragment", "DataRequestPresenter onResume")
            refreshDeviceData(true, true)
        }
        GlobalData.screenshotsOnOff = true
        isResume = true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Asks the model for its initial data once the view exists.
        deviceModel.loadInitialData()
    }
}
