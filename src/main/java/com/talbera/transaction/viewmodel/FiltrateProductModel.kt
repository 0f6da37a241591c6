/*
 * Fetches products, groups, instances and keyword search results for a filter screen. Each outcome
 * is posted as a one-shot Event on its own success or failure LiveData, tagged with the SPU id
 * from the request where one applies. Most requests report their in-flight state to adjustLoading,
 * whose counter refreshLoading combines with the paused and suppress flags into one loading
 * Boolean. Select-all starts one coroutine per group, and each pages through fetchInstancePage up
 * to the last page and stores its instances in a shared map under a lock. Then either the first
 * failure or the map sorted by group position is posted.
 */
package com.talbera.transaction.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.talbera.basic.bean.ApiResultList
import com.talbera.basic.bean.GroupBean
import com.talbera.basic.bean.InstanceBean
import com.talbera.basic.bean.InstanceListBean
import com.talbera.basic.bean.InstanceReqBean
import com.talbera.basic.bean.ProductBean
import com.talbera.basic.data.network.flow.requestApi
import com.talbera.basic.data.network.flow.requestApiWithList
import com.talbera.basic.datasource.InstanceDataSourceIml
import com.talbera.basic.global.GlobalData
import com.talbera.bizlibrary.utils.Event
import com.talbera.bizlibrary.viewmodel.BaseViewModel
import com.talbera.libutil.commonutil.Clog
import com.talbera.transaction.bean.FiltrateGroupListResult
import com.talbera.transaction.bean.FiltrateInstanceListResult
import com.talbera.transaction.bean.FiltrateSearchResult
import com.talbera.transaction.bean.FiltrateSelectInstanceListResult
import com.talbera.transaction.bean.FiltrateSpuFail
import com.talbera.transaction.bean.scopeSpuId
import com.talbera.transaction.datasource.TransactionDataSourceImpl
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex

class FiltrateProductModel(
    private val productDataSource: TransactionDataSourceImpl,
    private val insDataSource: InstanceDataSourceIml
) : BaseViewModel() {
    private val productListData = MutableLiveData<Event<List<ProductBean>>>()
    val productListLiveData: LiveData<Event<List<ProductBean>>> = productListData
    private val productFailData = MutableLiveData<Event<String>>()
    val productFailLiveData: LiveData<Event<String>> = productFailData
    private val groupListData = MutableLiveData<Event<FiltrateGroupListResult>>()
    val groupListLiveData: LiveData<Event<FiltrateGroupListResult>> = groupListData
    private val groupFailData = MutableLiveData<Event<FiltrateSpuFail>>()
    val groupFailLiveData: LiveData<Event<FiltrateSpuFail>> = groupFailData
    private val instanceListData = MutableLiveData<Event<FiltrateInstanceListResult>>()
    val instanceListLiveData: LiveData<Event<FiltrateInstanceListResult>> = instanceListData
    private val instanceFailData = MutableLiveData<Event<FiltrateSpuFail>>()
    val instanceFailLiveData: LiveData<Event<FiltrateSpuFail>> = instanceFailData
    private val selectResultData = MutableLiveData<Event<FiltrateSelectInstanceListResult>>()
    val selectResultLiveData: LiveData<Event<FiltrateSelectInstanceListResult>> = selectResultData
    private val selectFailData = MutableLiveData<Event<FiltrateSpuFail>>()
    val selectFailLiveData: LiveData<Event<FiltrateSpuFail>> = selectFailData
    /**
     * Holds the latest search result list for each SPU id; a new search for the same SPU replaces
     * its earlier entry.
     */
    private val searchCache = LinkedHashMap<Long, List<InstanceBean>>()
    private val searchResultData = MutableLiveData<Event<FiltrateSearchResult>>()
    val searchResultLiveData: LiveData<Event<FiltrateSearchResult>> = searchResultData
    private val searchFailData = MutableLiveData<Event<FiltrateSpuFail>>()
    val searchFailLiveData: LiveData<Event<FiltrateSpuFail>> = searchFailData
    private val loadingData = MutableLiveData(false)
    val productLoadingLiveData: LiveData<Boolean> = loadingData
    /**
     * Number of requests that reported a start without a matching end; adjustLoading keeps it at
     * zero or above.
     */
    private var loadingCount = 0
    private var suppressLoading = false
    private var paused = false

    /**
     * Filled by concurrent loadSelectAllForGroup calls, hence the synchronized writes; it is a var
     * so each select-all run starts from a new empty map.
     */
    private var selectInstanceMap = LinkedHashMap<GroupBean, MutableList<InstanceBean>>()
    private val selectAllMutex = Mutex()

    /**
     * 商品列表加载
     * 加载失败提示
     * 加载成功回调
     */
    fun loadProductList(dealType: String, spuScope: Long, currentPageNo: Int) {
        // currentPageNo is passed as allProduct and spuScope as instanceId, while productType is
        // fixed.
        viewModelScope.launch {
            // A null product list is posted as an empty list, so observers of productListLiveData
            // never receive null.
            requestApi(
                errorBlock = { _, msg ->
                    productFailData.postValue(Event(msg))
                },
                responseCallback = { productList, _ ->
                    productListData.postValue(Event(productList ?: ArrayList()))
                },
                requestState = { adjustLoading(it) },
                requestCall = {
                    productDataSource.fetchInstanceProducts(
                        bizType = dealType,
                        instanceId = spuScope,
                        productType = "cloud_phone",
                        allProduct = currentPageNo
                    )
                }
            )
        }
    }


    /**
     * 分组信息加载
     * 加载失败提示
     * 加载成功回调，剔除实例数为0的分组
     */
    fun loadGroupList(reqBean: InstanceReqBean) {
        // The SPU id is read once before launching, so both the failure and the success event
        // carry the value this request started with.
        val spuId = reqBean.scopeSpuId()
        viewModelScope.launch {
            requestApiWithList(
                errorBlock = { _, msg ->
                    groupFailData.postValue(Event(FiltrateSpuFail(spuId, msg)))
                },
                responseCallback = { groupListResult, _ ->
                    (groupListResult.data as? MutableList<GroupBean>)?.removeAll {
                        // Removal happens only when the data is a MutableList; zero-instance
                        // groups are dropped in place before posting, e.g. counts [3, 0, 5] leave
                        // two groups.
                        it.instanceCount == 0
                    }
                    groupListData.postValue(Event(FiltrateGroupListResult(spuId, groupListResult)))
                },
                requestState = { adjustLoading(it) },
                requestCall = {
                    insDataSource.getGroupList(reqBean)
                }
            )
        }
    }


    /**
     * 实例信息加载
     * 加载失败提示
     * 加载成功回调
     */
    fun loadInstanceList(
        groupBean: GroupBean,
        reqBean: InstanceReqBean,
        index: Int
    ) {
        val spuId = reqBean.scopeSpuId()
        // The request pages by groupBean.childCurrent, which loadSelectAllForGroup also advances.
        viewModelScope.launch {
            requestApiWithList(
                errorBlock = { _, msg ->
                    instanceFailData.postValue(Event(FiltrateSpuFail(spuId, msg)))
                },
                responseCallback = { instanceListResult, _ ->
                    GlobalData.severTime = instanceListResult.ts ?: System.currentTimeMillis()
                    (instanceListResult.data as? ApiResultList<MutableList<InstanceBean>>)?.let {
                        // If the data is not an ApiResultList, the let yields null and nothing is
                        // posted on either instance LiveData.
                        InstanceListBean(
                            it,
                            groupBean,
                            index
                        )
                    }?.also { instanceListBean ->
                        instanceListData.postValue(
                            Event(
                                FiltrateInstanceListResult(
                                    spuId,
                                    instanceListBean
                                )
                            )
                        )
                    }
                },
                requestState = { adjustLoading(it) },
                requestCall = {
                    insDataSource.getInstanceList(reqBean, groupBean, groupBean.childCurrent)
                }
            )
        }
    }

    /**
     * 关键词搜索实例
     * 结果按SPU缓存后回调
     */
    fun searchInstances(reqBean: InstanceReqBean) {
        val spuId = reqBean.scopeSpuId()
        // A null keyword becomes an empty string in the posted result.
        val keyword = reqBean.keyword.orEmpty()
        viewModelScope.launch {
            // requestState is null here, so searches do not pass through adjustLoading; the
            // response timestamp updates GlobalData.severTime, falling back to the device clock
            // when ts is null.
            requestApiWithList(
                errorBlock = { _, msg ->
                    searchFailData.postValue(Event(FiltrateSpuFail(spuId, msg)))
                },
                responseCallback = { instanceListResult, _ ->
                    GlobalData.severTime = instanceListResult.ts ?: System.currentTimeMillis()
                    val instanceList = (instanceListResult.data as? ApiResultList<MutableList<InstanceBean>>)
                        ?.list?.toList() ?: ArrayList()
                    searchCache[spuId] = instanceList
                    searchResultData.postValue(
                        Event(
                            FiltrateSearchResult(
                                spuId = spuId,
                                keyword = keyword,
                                instanceList = instanceList
                            )
                        )
                    )
                },
                requestState = null,
                requestCall = {
                    insDataSource.searchInstanceList(reqBean)
                }
            )
        }
    }

    /**
     * 全选拉取指定SPU下所有分组的全量实例
     * 各分组并发拉取全部分页，全部完成后按分组位置排序一次性返回
     * 任一分组失败即整体失败，结果携带所属spuId
     */
    fun loadSelectAllInstances(
        groupList: List<GroupBean>,
        reqBean: InstanceReqBean
    ) {
        val spuId = reqBean.scopeSpuId()
        viewModelScope.launch {
            // Select-all calls run one at a time, so the map is replaced only after the previous call ends.
            selectAllMutex.lock()
            selectInstanceMap = LinkedHashMap()
            // The whole fan-out counts as a single request for the loading indicator, since the
            // page fetches pass no requestState.
            adjustLoading(true)
            try {
                // coroutineScope returns only after every group's async has finished; each yields
                // null on success or its error text.
                val outcomes = coroutineScope {
                    groupList.mapIndexed { index, groupBean ->
                        async {
                            loadSelectAllForGroup(groupBean, reqBean, index)
                        }
                    }.awaitAll()
                }
                // The first non-null message in group order wins, e.g. outcomes [null, "timeout",
                // "denied"] post "timeout", and instances from groups that succeeded are not
                // posted.
                val failMsg = outcomes.firstNotNullOfOrNull { it }
                if (failMsg != null) {
                    selectFailData.postValue(Event(FiltrateSpuFail(spuId, failMsg)))
                } else {
                    Clog.d("select_all", "全拿到")
                    // The map is rebuilt in position order because groups finish in whatever order
                    // their requests complete.
                    selectResultData.postValue(
                        Event(
                            FiltrateSelectInstanceListResult(
                                spuId = spuId,
                                data = sortMapByPosition(selectInstanceMap)
                            )
                        )
                    )
                }
            } finally {
                // Runs on failure and cancellation too, so the loading count drops and the next
                // select-all call can take the mutex.
                adjustLoading(false)
                selectAllMutex.unlock()
            }
        }
    }

    /**
     * 将指定分组全部分页的实例拉取完毕后写入映射，失败返回错误信息
     */
    private suspend fun loadSelectAllForGroup(
        groupBean: GroupBean,
        reqBean: InstanceReqBean,
        index: Int
    ): String? {
        // Collects every page for this group before anything is written to the shared map, so a
        // failing group leaves no partial entry.
        val instanceList = mutableListOf<InstanceBean>()
        // Paging starts from the first page, whatever the group's list has already paged to.
        var pageNo = 1
        while (true) {
            when (val result = fetchInstancePage(groupBean, reqBean, pageNo)) {
                is PageFetchOutcome.Failed -> return result.message
                is PageFetchOutcome.Success -> {
                    instanceList.addAll(result.data.list ?: ArrayList())
                    // A missing page block ends the loop after the current page; otherwise it
                    // stops once pageNo reaches pageTotal, e.g. page 2 of 3 goes on to page 3.
                    val isLastPage = result.data.page?.let { it.pageNo >= it.pageTotal } ?: true
                    if (isLastPage) {
                        break
                    }
                    // The next page number comes from the pageNo the server reported, not from the
                    // local counter.
                    pageNo = (result.data.page?.pageNo ?: 0) + 1
                    // Set only when another page follows, so after a multi-page group childCurrent
                    // holds the last page fetched; loadInstanceList uses this value as the page to
                    // request.
                    groupBean.childCurrent = pageNo
                }
            }
        }
        // Groups write from separate coroutines, so writes are serialized on the map object;
        // position records the group's index in groupList for sortMapByPosition.
        synchronized(selectInstanceMap) {
            groupBean.position = index
            selectInstanceMap[groupBean] = instanceList
        }
        return null
    }

    /**
     * 单页拉取的结果，成功携带分页数据，失败携带错误信息
     */
    private sealed class PageFetchOutcome {
        /**
         * Success wraps the page's list and page info; Failed carries the message passed to
         * errorBlock.
         */
        data class Success(val data: ApiResultList<MutableList<InstanceBean>>) : PageFetchOutcome()
        data class Failed(val message: String) : PageFetchOutcome()
    }

    /**
     * 拉取指定分组某一页实例，通过挂起函数将回调结果转给调用方
     */
    private suspend fun fetchInstancePage(
        groupBean: GroupBean,
        reqBean: InstanceReqBean,
        pageNo: Int
    ): PageFetchOutcome = suspendCancellableCoroutine { continuation ->
        viewModelScope.launch {
            // The page number is stored on the shared reqBean and then read back as the page
            // argument for getInstanceList.
            reqBean.currentPageNo = pageNo
            // Both callbacks resume only while the continuation is active, so a result arriving
            // after cancellation is dropped; data that is not an ApiResultList resumes as an empty
            // page with null page info, which the caller treats as the last page.
            requestApiWithList(
                errorBlock = { _, msg ->
                    continuation.takeIf { it.isActive }?.resume(PageFetchOutcome.Failed(msg), null)
                },
                responseCallback = { instanceListResult, _ ->
                    GlobalData.severTime = instanceListResult.ts ?: System.currentTimeMillis()
                    val pageData = (instanceListResult.data as? ApiResultList<MutableList<InstanceBean>>)
                        ?.let { ApiResultList<MutableList<InstanceBean>>(it.list, it.page) }
                        ?: ApiResultList<MutableList<InstanceBean>>(ArrayList(), null)
                    continuation.takeIf { it.isActive }
                        ?.resume(PageFetchOutcome.Success(pageData), null)
                },
                requestState = null,
                requestCall = {
                    insDataSource.getInstanceList(reqBean, groupBean, reqBean.currentPageNo)
                }
            )
        }
    }

    /**
     * 按实例分组位置信息排序
     */
    private fun sortMapByPosition(
        map: Map<GroupBean, List<InstanceBean>>
    ): Map<GroupBean, List<InstanceBean>> =
        LinkedHashMap<GroupBean, List<InstanceBean>>().apply {
            // Entries are inserted in ascending position, e.g. positions 2, 0, 1 come out as 0, 1,
            // 2; sortedBy keeps the original order for equal positions.
            map.toList().sortedBy { it.first.position }.forEach { put(it.first, it.second) }
        }

    /**
     * 进入暂停状态，暂停期间保持loading展示
     */
    fun pauseLoading() {
        // Repeated pauses are ignored, so pausing is a flag rather than a count and a single
        // resumeLoading ends it.
        if (paused) {
            return
        }
        paused = true
        refreshLoading()
    }

    /**
     * 退出暂停状态
     */
    fun resumeLoading() {
        // Calling without a prior pause does nothing and posts no loading state.
        if (!paused) {
            return
        }
        paused = false
        refreshLoading()
    }

    /**
     * 外部临时屏蔽loading展示
     */
    fun setSuppressLoading(suppress: Boolean) {
        // An unchanged value returns early so the same loading state is not posted again.
        if (suppressLoading == suppress) {
            return
        }
        suppressLoading = suppress
        refreshLoading()
    }

    /**
     * 获取指定SPU所属的搜索结果缓存
     */
    fun getSearchResults(spuId: Long): List<InstanceBean> {
        // Returns a copy of the cached list, or an empty list for an SPU with no completed search.
        return searchCache[spuId]?.toList() ?: ArrayList()
    }

    /**
     * 调整请求loading计数
     */
    private fun adjustLoading(loading: Boolean) {
        // Each start reported through requestState adds one and each end removes one, so
        // overlapping requests keep loading shown until the last ends.
        if (loading) {
            loadingCount += 1
        } else if (loadingCount > 0) {
            loadingCount -= 1
        }
        refreshLoading()
    }

    /**
     * loading展示时机：存在活动请求或处于暂停状态，且未被外部屏蔽时展示
     */
    private fun refreshLoading() {
        // postValue allows calls from any thread; e.g. a count of 0 while paused shows loading,
        // but suppressLoading hides it whatever the count or pause state.
        loadingData.postValue((loadingCount > 0 || paused) && !suppressLoading)
    }

}
