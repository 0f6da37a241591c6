/*
 * Keeps the host's instance list and the view model's paging state in step so the player can move
 * to the previous or next instance, fetching more pages of the group when the end of the list is
 * near. setInstanceList seeds the list and a new PlayerSwitchContext. requestNextPage records a
 * snapshot of that context as the in-flight request, and onSwitchPageLoaded accepts a response
 * only while it still matches both the snapshot and the live context. An accepted response merges
 * new items by instanceId, advances the page and resumes a queued "next" switch.
 * refreshSwitchButtons derives the enabled or disabled arrow icons from the current index and
 * whether more pages remain.
 */
package com.talbera.device.biz.player

import com.talbera.basic.bean.ApiBaseResult
import com.talbera.basic.bean.ApiResultList
import com.talbera.basic.bean.InstanceBean
import com.talbera.basic.bean.InstanceReqBean
import com.talbera.basic.bean.PlayerSwitchContext
import com.talbera.basic.helper.LogWrite
import com.talbera.device.R
import com.talbera.device.helper.PlayerHelper
import com.talbera.device.listener.PlayerPlayActivityHost
import com.talbera.device.viewmodel.PlayerManagerViewModel
import com.talbera.libutil.commonutil.Clog

/**
 * 实例切换管理器。
 * 负责实例列表缓存、分页补拉、上一台/下一台切换控制。
 */
internal class PlayerInstanceSwitcher(
    private val activity: PlayerPlayActivityHost,
    private val viewModel: PlayerManagerViewModel,
    private val sessionCoordinator: PlayerSessionCoordinator
) {

    /**
     * 合并新分页数据到总列表。
     */
    private fun mergeInstances(newInstances: List<InstanceBean>) {
        // Seeded with the IDs already in the list; add returns false for a repeat, so duplicates
        // are dropped both against existing items and within the new page, and the new items are
        // appended in page order.
        val existingIds = activity.instanceBeanList.map { it.instanceId }.toMutableSet()
        newInstances.forEach { item ->
            if (existingIds.add(item.instanceId)) {
                activity.instanceBeanList.add(item)
            }
        }
        // The snapshot is persisted even when the page added nothing new.
        activity.persistPlayerSessionSnapshot()
    }

    /**
     * 计算下一次补页的页码。
     */
    private fun calcPageCount(currentSize: Int, pageSize: Int): Int {
        // Gives the page after those covered by currentSize items, e.g. 300 items at page size 300
        // gives (300+299)/300+1 = 2 and 301 items gives 3, while zero or negative sizes start at
        // page 1.
        return if (currentSize <= 0) {
            1
        } else {
            ((currentSize + pageSize - 1) / pageSize) + 1
        }
    }

    /**
     * 判断当前列表是否允许继续向后补页。
     */
    private fun hasMoreSwitchPages(): Boolean {
        val switchContext = viewModel.playerSwitchContext
        // Paging is blocked while a load is in flight, so repeated prefetch or switch calls never
        // issue a second request.
        return switchContext.instanceSource != "none" &&
                switchContext.hasMore &&
                !viewModel.isLoadingNextSwitchPage
    }

    /**
     * 重置切换分页状态并取消进行中的补页请求。
     */
    fun resetSwitchPaging() {
        // Clearing loadingSwitchPageContext makes onSwitchPageLoaded discard any late response
        // from the cancelled request, and direction 0 drops a queued next switch.
        viewModel.pendingSwitchDirection = 0
        viewModel.isLoadingNextSwitchPage = false
        viewModel.loadingSwitchPageContext = null
        viewModel.cancelLoadNextSwitchPage()
    }

    /**
     * 切换到目标实例并发起连接。
     */
    private fun switchToInstance(targetInstance: InstanceBean, direction: String): Boolean {
        // Already on the target, so success is reported without reconnecting.
        if (activity.currentInsBean?.instanceId == targetInstance.instanceId) {
            return true
        }
        // Abnormal instances go through the session coordinator instead of the direct connect
        // steps below.
        if (PlayerHelper.isAbnormalInstance(targetInstance)) {
            return delegateSwitch(targetInstance, direction)
        }
        // Steps run in order: prepare the session, hide the abnormal overlay, mark the pending
        // switch and show loading, then connect using the full list.
        sessionCoordinator.prepareInstance(targetInstance)
        activity.abnormalUiController.hideAbnormalLayout()
        activity.markPendingInstanceSwitch()
        activity.startLoad()
        Clog.d("playerBug", "点击切换为:" + targetInstance.instanceName)
        LogWrite.i(
            "clientPlayer",
            "click " + direction + " instance connect，InstanceName:" + targetInstance.instanceName
        )
        activity.executeConnect(targetInstance, activity.instanceBeanList)
        return true
    }

    /**
     * 获取当前实例在列表中的索引。
     */
    private fun findCurrentIndex(): Int {
        val currentInstanceId = activity.currentInsBean?.instanceId
        // Returns -1 when there is no current instance or it is not in the list, and callers treat
        // that as not switchable.
        return activity.instanceBeanList.indexOfFirst { it.instanceId == currentInstanceId }
    }

    /**
     * 当前实例接近列表尾部时触发预取。
     */
    private fun prefetchIfNearEnd(currentIndex: Int) {
        // Fires when the current item is within the last three positions, e.g. size 10 triggers at
        // index 7, 8 or 9; any index triggers when the list holds three or fewer items.
        if (currentIndex >= activity.instanceBeanList.size - 3) {
            requestNextPage()
        }
    }

    /**
     * Always reports true; the coordinator's outcome is not inspected.
     */
    private fun delegateSwitch(targetInstance: InstanceBean, direction: String): Boolean {
        sessionCoordinator.switchInstance(targetInstance, direction)
        return true
    }

    /**
     * 刷新上一台/下一台按钮状态。
     */
    fun refreshSwitchButtons() {
        val currentIndex = findCurrentIndex()
        val hasMore = hasMoreSwitchPages()
        // Both arrows are disabled when the current instance is not in the list.
        if (currentIndex < 0 || activity.instanceBeanList.isEmpty()) {
            activity.viewBinding.ivPreInstance.setImageResource(R.mipmap.device_in_icon_un_pre)
            activity.viewBinding.ivNextInstance.setImageResource(R.mipmap.device_in_icon_un_next)
            return
        }

        // A lone item with nothing more to load has nowhere to go in either direction.
        if (activity.instanceBeanList.size == 1 && !hasMore) {
            activity.viewBinding.ivPreInstance.setImageResource(R.mipmap.device_in_icon_un_pre)
            activity.viewBinding.ivNextInstance.setImageResource(R.mipmap.device_in_icon_un_next)
            return
        }

        // On the first item, previous is disabled, and next stays enabled unless this is also the
        // last item with no further pages.
        if (currentIndex == 0) {
            activity.viewBinding.ivPreInstance.setImageResource(R.mipmap.device_in_icon_un_pre)
            val nextImage = if (currentIndex == activity.instanceBeanList.size - 1 && !hasMore) {
                R.mipmap.device_in_icon_un_next
            } else {
                R.mipmap.device_in_icon_next
            }
            activity.viewBinding.ivNextInstance.setImageResource(nextImage)
            return
        }

        // On the last item, next stays enabled while pages remain, because switchToNext will fetch
        // the next page and then continue.
        if (currentIndex == activity.instanceBeanList.size - 1) {
            val nextImage = if (hasMore) {
                R.mipmap.device_in_icon_next
            } else {
                R.mipmap.device_in_icon_un_next
            }
            activity.viewBinding.ivNextInstance.setImageResource(nextImage)
            activity.viewBinding.ivPreInstance.setImageResource(R.mipmap.device_in_icon_pre)
            return
        }

        activity.viewBinding.ivPreInstance.setImageResource(R.mipmap.device_in_icon_pre)
        activity.viewBinding.ivNextInstance.setImageResource(R.mipmap.device_in_icon_next)
    }

    /**
     * 补页结果回流，合并新数据并处理待切换方向。
     */
    fun onSwitchPageLoaded(requestContext: PlayerSwitchContext, response: ApiBaseResult<*>) {
        // A response is dropped unless it matches the in-flight request and the live context still
        // equals that request; setInstanceList or resetSwitchPaging therefore makes earlier
        // responses stale, and a stale response leaves the loading flags untouched.
        if (viewModel.loadingSwitchPageContext != requestContext ||
            viewModel.playerSwitchContext != requestContext
        ) {
            return
        }
        // The in-flight flags are cleared first so that hasMoreSwitchPages allows the next fetch.
        viewModel.isLoadingNextSwitchPage = false
        viewModel.loadingSwitchPageContext = null
        // A missing payload or list counts as an empty page.
        val newInstances = (response.data as ApiResultList<List<InstanceBean>>?)?.list ?: ArrayList()
        mergeInstances(newInstances)
        // Without page info, the requested page is assumed to have loaded, e.g. nextPage 2 becomes
        // 3.
        val loadedPageNo = (response.data as ApiResultList<List<InstanceBean>>?)?.page?.pageNo
            ?: viewModel.playerSwitchContext.nextPage
        viewModel.playerSwitchContext.nextPage = loadedPageNo + 1
        // More pages are assumed only when the reported pageNo is below pageTotal, e.g. page 2 of
        // 2 stops paging, as does missing page info.
        viewModel.playerSwitchContext.hasMore =
            (response.data as ApiResultList<List<InstanceBean>>?)?.page?.let {
                it.pageNo < it.pageTotal
            } ?: false

        // A "next" queued at the end of the list is retried now that the list may have grown; that
        // path returns before the refresh and persist below.
        if (viewModel.pendingSwitchDirection == 1) {
            viewModel.pendingSwitchDirection = 0
            switchToNext()
            return
        }

        refreshSwitchButtons()
        activity.persistPlayerSessionSnapshot()
    }

    /**
     * 请求下一页实例，仅当切换上下文允许补页时触发。
     */
    fun requestNextPage() {
        if (!hasMoreSwitchPages()) {
            return
        }
        // The snapshot is what onSwitchPageLoaded compares against to recognise this request's
        // response.
        val requestContext = viewModel.getPlayerSwitchContextSnapshot()
        viewModel.isLoadingNextSwitchPage = true
        viewModel.loadingSwitchPageContext = requestContext
        viewModel.loadNextSwitchPage(requestContext)
    }

    /**
     * 当前实例接近列表尾部时触发预取。
     */
    fun prefetchAroundCurrent() {
        val currentIndex = findCurrentIndex()
        if (currentIndex >= 0) {
            prefetchIfNearEnd(currentIndex)
        }
    }

    /**
     * 切换到下一台实例。
     */
    fun switchToNext(): Boolean {
        val currentIndex = findCurrentIndex()
        if (currentIndex < 0) {
            return false
        }
        // A next item that is already loaded is switched to immediately.
        if (currentIndex < activity.instanceBeanList.size - 1) {
            return switchToInstance(activity.instanceBeanList[currentIndex + 1], "next")
        }
        // At the end with no pages left, only the buttons are refreshed, yet true is still
        // returned.
        if (!hasMoreSwitchPages()) {
            refreshSwitchButtons()
            return true
        }
        // The switch is queued so that onSwitchPageLoaded can complete it after the page arrives.
        viewModel.pendingSwitchDirection = 1
        requestNextPage()
        return true
    }

    /**
     * 切换到上一台实例。
     */
    fun switchToPrevious(): Boolean {
        val currentIndex = findCurrentIndex()
        // On the first item the call counts as handled and returns true; a current instance that
        // is not found returns false.
        if (currentIndex <= 0) {
            refreshSwitchButtons()
            return currentIndex >= 0
        }
        return switchToInstance(activity.instanceBeanList[currentIndex - 1], "pre")
    }

    /**
     * 初始化播放器界面中的实例列表。
     */
    fun setInstanceList(instanceBean: InstanceBean, instanceList: List<InstanceBean>) {
        // Any paging for the previous list is cancelled first, so an old response cannot merge
        // into the new list.
        resetSwitchPaging()
        activity.instanceBeanList.clear()
        activity.instanceBeanList.addAll(instanceList)
        // 300 is the page size passed to calcPageCount, and the flag is set when the initial list
        // fills a page, e.g. 120 items gives page 2 with the flag false, and 300 items gives page
        // 2 with the flag true.
        viewModel.playerSwitchContext = PlayerSwitchContext(
            "group",
            instanceBean.groupId,
            InstanceReqBean(),
            calcPageCount(instanceList.size, 300),
            instanceList.size >= 300,
            300,
            "simple"
        )
        refreshSwitchButtons()
        activity.persistPlayerSessionSnapshot()
    }
}
