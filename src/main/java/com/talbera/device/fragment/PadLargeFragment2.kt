/*
 * Shows each cloud instance as its own page in a ViewPager2 and loads a preview screenshot only
 * for the page in view. buildFragmentList turns the owning DeviceFragment's instanceList into page
 * fragments, adding a trial page first when it applies and a shopping page when the user is logged
 * out or nothing else was added. initView and onInstanceListUpdated hand that list to
 * LargePagerAdapter2. Page selection records currentInstanceId so a rebuild can return to the same
 * instance. showScreenshots matches beans to the current page and loads them through
 * previewCoordinator, and failures are tracked in screenshotBeans.
 */
package com.talbera.device.fragment

import android.graphics.Bitmap
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.talbera.basic.PrivInfo
import com.talbera.basic.bean.InstanceBean
import com.talbera.basic.bean.ScreenshotBean
import com.talbera.basic.global.GlobalData
import com.talbera.basic.helper.SettingUtil
import com.talbera.basic.helper.report.EventTrackingHelper
import com.talbera.basic.utils.ScreenUtils
import com.talbera.basic.utils.UserInfoOperationUtil
import com.talbera.bizlibrary.fragment.BaseViewBindingFragment
import com.talbera.bizlibrary.utils.LiveDataBus
import com.talbera.device.adapter.LargePagerAdapter2
import com.talbera.device.databinding.DeviceFragmentPadLarge2Binding
import com.talbera.device.helper.PlayerHelper
import com.talbera.device.helper.PreviewImageLoadCoordinator
import com.talbera.device.widget.PadListViewPager2
import com.talbera.libutil.commonutil.Clog
import com.talbera.libutil.sys.InputMethodUtil
import com.talbera.libutil.uiutil.LifeCycleChecker
import com.google.gson.JsonObject

class PadLargeFragment2 : BaseViewBindingFragment<DeviceFragmentPadLarge2Binding>() {

    private val tag = "PadLargeFragment"
    /**
     * Supplies instanceList and handles status queries and instance updates; if it is null, only
     * trial or shopping pages are built.
     */
    var deviceFragment: DeviceFragment? = null
    private var pagerAdapter: LargePagerAdapter2? = null

    /**
     * Id of the last selected instance page; 0 means none, which turns off position retention in
     * onInstanceListUpdated.
     */
    private var currentInstanceId = 0L
    private var currentPosition  = 0
    /**
     * Holds at most one entry per instanceId, so repeated failures for one instance query its
     * status once until a success removes the entry.
     */
    private var screenshotBeans = mutableListOf<ScreenshotBean>()
    /**
     * The scope is supplied lazily because viewLifecycleOwner exists only while the view does;
     * pending loads are cancelled in onDestroyView and when screenshots are switched off.
     */
    private val previewCoordinator = PreviewImageLoadCoordinator { viewLifecycleOwner.lifecycleScope }

    private fun postLogPreviewSizes() {
        // The nested post runs after the layout pass queued behind the first post, so the logged
        // preview sizes come from measured views.
        mBinding.vpPadList.viewPager.post {
            mBinding.vpPadList.viewPager.post {
                fragmentList.forEachIndexed { index, fragment ->
                    (fragment as? PadSingleFragment2)?.logIvPreviewSizeAfterLayout(index)
                }
            }
        }
    }

    private fun reportPadPageShow() {
        val metrics = ScreenUtils.getMetrics(activity)
        val os = PrivInfo.getPhoneSimOperator(activity)
        val jsonObject = JsonObject()
        jsonObject.addProperty("metrics", metrics)
        jsonObject.addProperty("simOperatorInfo", os)
        EventTrackingHelper.reportInfo("padpage_show", jsonObject)
    }

    private fun updatePageText(position: Int) {
        Clog.d("vpPadList", "updatePageText:$position")
        // With no pages there is no total to show, so the label is left as it was.
        if (fragmentList.isEmpty()) return
        if (UserInfoOperationUtil.isUserNotLogin()) {
            mBinding.tvPageNumber.visibility = View.GONE
        } else {
            mBinding.tvPageNumber.visibility = View.VISIBLE
            // Position is zero-based and the total includes trial or shopping pages; for example,
            // position 2 of 5 pages shows "3/5".
            mBinding.tvPageNumber.text = "${position + 1}/${fragmentList.size}"
        }
    }

    /**
     * The adapter receives this same list, and buildFragmentList clears and refills it in place.
     */
    private val fragmentList = mutableListOf<Fragment>() // Fragment 列表

    private fun findPositionByInstanceId(instanceId: Long): Int {
        val index = fragmentList.indexOfFirst { it is PadSingleFragment2 && it.currentInsBean.instanceId == instanceId }
        // When the instance is gone, the pager falls back to the first page.
        return if (index == -1) 0 else index
    }

    private fun handleLoadFailure(screenshotBean: ScreenshotBean) {
        Clog.d("screenshotLogic", "加载失败: ${screenshotBean.instanceId}")
        // A repeated failure for an instance that is already recorded stops here and does not
        // query its status again.
        if (screenshotBeans.any { it.instanceId == screenshotBean.instanceId }) return

        screenshotBeans.add(screenshotBean)
        deviceFragment?.queryInstanceStatus(screenshotBean.instanceId.toString())
    }

    private fun onScreenshotLoaded(padSingleFragment: PadSingleFragment2, screenshotBean: ScreenshotBean, bitmap: Bitmap) {
        Clog.d("screenshotLogic", "加载成功: ${screenshotBean.instanceId}")
        // Clearing the failure record lets a later failure for this instance query its status
        // again.
        screenshotBeans.removeAll { it.instanceId == screenshotBean.instanceId }
        padSingleFragment.setScreenshotImage(screenshotBean, bitmap)
    }

    private fun buildFragmentList() {
        fragmentList.clear()

        if (UserInfoOperationUtil.isUserNotLogin()) {
            fragmentList.add(PadSingleShoppingFragment())
            return
        }

        // The trial page is added only for a qualified user with no group, filter state or keyword
        // active, and it always becomes page 0.
        if (
            GlobalData.trialQualification == 1 &&
            GlobalData.filterGroupId == 0L &&
            GlobalData.filtrateState == 0 &&
            GlobalData.filterKeyword.isEmpty()
        ) {
            fragmentList.add(PadSingleTrialFragment.newInstance())
        }

        deviceFragment?.instanceList?.forEach { currentInsBean ->
            fragmentList.add(PadSingleFragment2.newInstance(currentInsBean))
        }

        // For example, a logged-in user with no trial page and an empty list gets a single
        // shopping page, so the pager is never empty.
        if (fragmentList.isEmpty()) {
            fragmentList.add(PadSingleShoppingFragment())
        }
    }

    private fun loadLargeScreenshot(padSingleFragment: PadSingleFragment2, screenshotBean: ScreenshotBean) {
        // Abnormal instances get no preview request at all.
        if (PlayerHelper.isAbnormalInstance(padSingleFragment.currentInsBean)) {
            Clog.d("screenshotLogic", "大图模式 PlayerHelper.isAbnormalInstance(padSingleFragment.currentInsBean)")
            return
        }
        val quality = SettingUtil.getPreviewQuality()
        // For example, a quality setting of 2 yields "<url>&quality=2&scale=80".
        val url = "${screenshotBean.url}&quality=${quality}&scale=80"
        Clog.d("screenshotLogic", "大图模式.processScreenshotBean：${screenshotBean.instanceId}")
        previewCoordinator.load(
            instanceId = screenshotBean.instanceId,
            url = url,
            onSuccess = { bitmap -> onScreenshotLoaded(padSingleFragment, screenshotBean, bitmap) },
            onFailure = { handleLoadFailure(screenshotBean) },
        )
    }

    fun refreshVisiblePages(posList: List<Int>) {
        // Only an entry equal to the current item causes a refresh; the fresh bean is looked up by
        // instanceId in the owner's list.
        posList.forEach { page ->
            val position = mBinding.vpPadList.viewPager.currentItem
            if (page == position && fragmentList.size > position) {
                val fragment = fragmentList[position] as? PadSingleFragment2
                if (fragment != null) {
                    deviceFragment?.instanceList!!.firstOrNull { item ->
                        item.instanceId == fragment.currentInsBean.instanceId
                    }?.let { fragment.refreshFragment(it) }
                }
            }
        }
    }

    fun startScreenshot() {
        val position = mBinding.vpPadList.viewPager.currentItem
        // Guards against a current item beyond a shrunken list; trial and shopping pages are
        // skipped by the cast.
        if (fragmentList.size <= position) return
        val padSingleFragment = fragmentList[position] as? PadSingleFragment2
        padSingleFragment?.setStartScreenShot()
    }

    fun showScreenshots(beans: List<ScreenshotBean>) {
        // Checks run in order: the fragment is alive, the global switch is on (otherwise pending
        // loads are cancelled) and the current item is valid.
        if (!LifeCycleChecker.isFragmentSurvival(this)) {
            Clog.d("screenshotLogic", "大图模式.！LifeCycleChecker.isFragmentSurvival：")
            return
        }

        if (!GlobalData.screenshotsOnOff) {
            Clog.d("screenshotLogic", "大图模式 GlobalData.screenshotsOnOff")
            previewCoordinator.cancelAll()
            return
        }

        val position = mBinding.vpPadList.viewPager.currentItem
        if (fragmentList.size <= position) {
            Clog.d("screenshotLogic", "大图模式 fragmentList.size <= position")
            return
        }

        // With duplicate instanceIds the last bean wins, and beans for pages not in view are
        // dropped.
        val map = beans.associateBy { it.instanceId }
        val fragment = fragmentList[position] as? PadSingleFragment2
        if (fragment != null) {
            val screenshotBean = map[fragment.currentInsBean.instanceId]

            screenshotBean?.let { loadLargeScreenshot(fragment, it) }
        }
    }

    override fun initObserver() {

    }

    override fun initView() {
        // Pages are built before the adapter is created, so the first layout already has them.
        buildFragmentList()
        Clog.d("deviceFragment", "initView:${fragmentList.size}")
        mBinding.apply {
            // 初始化 ViewPager2 的 Adapter
            pagerAdapter = LargePagerAdapter2(this@PadLargeFragment2, fragmentList)
            vpPadList.viewPager.adapter = pagerAdapter
            Clog.d("deviceFragment", "setAdapter")

            vpPadList.setOnPageChangeListener(object : PadListViewPager2.OnPageChangeListener {
                override fun onPageSelected(position: Int) {
                    currentPosition = position
                    Clog.d("vpPadList", "onPageSelected:$position")
                    updatePageText(position)
                    // Trial and shopping pages leave currentInstanceId unchanged, so a rebuild
                    // returns to the last instance page that was viewed.
                    val padSingleFragment = fragmentList[position] as? PadSingleFragment2
                    if (padSingleFragment != null) {
                        currentInstanceId = padSingleFragment.currentInsBean.instanceId
                        Clog.d("vpPadList", "currentInstanceId:$currentInstanceId")
                        // Broadcasts the selected instance id on the "refresh_instance_info"
                        // channel for other observers.
                        LiveDataBus.get().with("refresh_instance_info").postValue(
                            padSingleFragment.currentInsBean.instanceId
                        )
                    }
                }
            })
        }
    }

    fun onInstanceChanged(currentInsBean: InstanceBean) {
        // Passes the changed bean up to the owning DeviceFragment.
        deviceFragment?.updateInstance(currentInsBean)
    }

    override fun onDestroyView() {
        // Cancelling before super stops loads started in the view lifecycle scope from delivering
        // to views that are being torn down.
        previewCoordinator.cancelAll()
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        Clog.d(tag, "onResume")
        InputMethodUtil.hideActivitySoftInput(activity)
        // Screen metrics and the SIM operator are reported on every resume, not only the first.
        reportPadPageShow()
    }

    override fun getViewBinding(): DeviceFragmentPadLarge2Binding {
        return DeviceFragmentPadLarge2Binding.inflate(layoutInflater)
    }

    fun setNotScreenshot() {
        val position = mBinding.vpPadList.viewPager.currentItem
        // Works like startScreenshot: only an instance page at the current item is told to stop.
        if (fragmentList.size <= position) return
        val padSingleFragment = fragmentList[position] as? PadSingleFragment2
        padSingleFragment?.setNotScreenshot()
    }

    /**
     * 列表数据请求完成
     */
    fun onInstanceListUpdated(retainPosition: Boolean) {
        Clog.d("deviceFragment", "largeFragment云手机列表数据请求完成:$retainPosition")
        Clog.d("deviceFragment", "currentInstanceId:$currentInstanceId")
        buildFragmentList()
        pagerAdapter?.setFragments(fragmentList)

        // 找到 instanceId 在新 fragments 中的位置并更新当前位置
        if (retainPosition && currentInstanceId != 0L) {
            // For example, with retainPosition true and instance 42 now at index 3, the pager
            // moves to page 3; if 42 was removed, it moves to page 0.
            val position = findPositionByInstanceId(currentInstanceId)
            Clog.d("deviceFragment", "找到的position:$position")
            currentPosition = position
        } else {
            currentPosition = 0
        }
        // Passing false jumps to the page without a smooth scroll.
        mBinding.vpPadList.viewPager.setCurrentItem(currentPosition, false)
        updatePageText(currentPosition)
        // Logs the page preview sizes once the rebuilt pages have been laid out.
        postLogPreviewSizes()
    }

}
