/*
 * A view model that loads instance groups, pages of instances per group, every instance of a set
 * of groups for select-all, and search results, and publishes each outcome as a one-shot Event
 * through LiveData. Each request passes requestApiWithList an error callback, a success callback,
 * an optional third lambda and the data-source call. Success and error callbacks post their values
 * rather than set them. Select-all loads groups in list order into a shared concurrent map, then
 * posts the map ordered by each group's position. Most success callbacks also refresh
 * GlobalData.severTime from the response timestamp.
 */
package com.talbera.device.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.talbera.basic.bean.ApiBaseResult
import com.talbera.basic.bean.GroupBean
import com.talbera.basic.bean.InstanceReqBean
import com.talbera.basic.data.network.flow.requestApiWithList
import com.talbera.basic.datasource.InstanceDataSourceIml
import com.talbera.basic.global.GlobalData
import com.talbera.bizlibrary.utils.Event
import com.talbera.bizlibrary.viewmodel.BaseViewModel
import com.talbera.libutil.commonutil.Clog
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.ConcurrentHashMap

class InsFunctionSelectViewModel(
    private val insDataSource: InstanceDataSourceIml
) : BaseViewModel() {

    private val groupListData = MutableLiveData<Event<ApiBaseResult<*>>>()
    val groupList: LiveData<Event<ApiBaseResult<*>>> = groupListData
    private val groupListErrorData = MutableLiveData<Event<String>>()
    val groupListError: LiveData<Event<String>> = groupListErrorData

    /**
     * The Triple holds the page data, the group it belongs to, and the pos the caller passed in,
     * so an observer can tell which group the rows are for.
     */
    private val instanceListData = MutableLiveData<Event<Triple<Any, GroupBean, Int>>>()
    val instanceList: LiveData<Event<Triple<Any, GroupBean, Int>>> = instanceListData
    private val instanceListErrorData = MutableLiveData<Event<String>>()
    val instanceListError: LiveData<Event<String>> = instanceListErrorData

    private val selectInstanceListData = MutableLiveData<Event<Map<GroupBean, List<Any>>>>()
    val selectInstanceList: LiveData<Event<Map<GroupBean, List<Any>>>> = selectInstanceListData

    /**
     * Public and mutable: each successful search empties it and refills it before searchDone
     * fires, so observers should read it only after that event.
     */
    val searchResultList = mutableListOf<Any>()
    private val searchDoneData = MutableLiveData<Event<Unit>>()
    val searchDone: LiveData<Event<Unit>> = searchDoneData
    private val searchErrorData = MutableLiveData<Event<String>>()
    val searchError: LiveData<Event<String>> = searchErrorData

    /**
     * 各分组全选拿到的实例
     */
    private val selectedInstancesByGroup = ConcurrentHashMap<GroupBean, MutableList<Any>>()
    /**
     * Ensures that only one select-all run at a time clears, fills and posts the shared map.
     */
    private val selectAllMutex = Mutex()

    fun getGroupList(reqBean: InstanceReqBean) {
        viewModelScope.launch {
            requestApiWithList(
                { code, msg ->
                    groupListErrorData.postValue(Event(msg))
                },
                { data, showTip ->
                    //屏蔽实例数为0的数据
                    val iterator = (data.data as MutableList<GroupBean>?)?.iterator()
                    while (iterator?.hasNext() == true) {
                        if (iterator.next().instanceCount == 0) {
                            iterator.remove()
                        }
                    }

                    groupListData.postValue(Event(data))
                }
            ) {
                insDataSource.getGroupList(reqBean)
            }
        }
    }

    fun getInstanceList(
        loadPageNo: Int,
        groupBean: GroupBean,
        reqBean: InstanceReqBean,
        pos: Int
    ) {
        viewModelScope.launch {
            requestApiWithList(
                { code, msg ->
                    instanceListErrorData.postValue(Event(msg))
                },
                { data, showTip ->
                    GlobalData.severTime = data.ts ?: System.currentTimeMillis()
                    // If the response carries no data, this throws.
                    instanceListData.postValue(Event(Triple(data.data!!, groupBean, pos)))
                },
                {
                    //屏蔽loading
                }
            ) {
                insDataSource.getInstanceList(reqBean, groupBean, loadPageNo)
            }
        }
    }

    fun getSelectInstanceList(groupList: List<GroupBean>, reqBean: InstanceReqBean) {
        viewModelScope.launch {
            // Select-all calls run one at a time, and each clears the map first, so a new
            // select-all never merges with entries from an earlier run.
            selectAllMutex.withLock {
                selectedInstancesByGroup.clear()
                // Groups are loaded one after another in list order. coroutineScope returns only
                // after every page of every group has finished, so the post below sees the
                // complete map.
                coroutineScope {
                    groupList.forEachIndexed { pos, groupBean ->
                        loadAllPagesForSelectAll(groupBean, pos, reqBean)
                    }
                }
                Clog.d("select_all", "全拿到")
                selectInstanceListData.postValue(
                    Event(
                        sortMapByPosition(selectedInstancesByGroup)
                    )
                )
            }
        }
    }

    private suspend fun loadAllPagesForSelectAll(
        groupBean: GroupBean,
        pos: Int,
        reqBean: InstanceReqBean
    ) {
        // Mutates the caller's GroupBean. Paging restarts at page 1, and pos is stored so that
        // sortMapByPosition can order the result.
        groupBean.childCurrent = 1
        groupBean.position = pos

        // The first page replaces any entry for this group, and later pages append to it.
        var needClearTargetDatas = true

        // 使用 do-while 循环确保在第一次请求时即便 hasNextPage 初始为 false 也能执行一次
        do {
            // Reset on every pass, so a failed request leaves it false and ends the loop. The
            // group then keeps whatever rows it already had, or has no entry at all.
            var hasNextPage = false

            requestApiWithList(
                { code, msg ->
                    // 忽略错误
                },
                { data, msg ->
                    val page = data.data!!.page!!
                    val rows = data.data!!.list!!
                    Clog.d("select_all", "拿到:${groupBean.instanceCount} 的第${page.pageNo}页的：${rows.size}")
                    GlobalData.severTime = data.ts ?: System.currentTimeMillis()
                    if (needClearTargetDatas) {
                        selectedInstancesByGroup[groupBean] = rows.toMutableList()
                        needClearTargetDatas = false
                    } else {
                        selectedInstancesByGroup[groupBean]?.addAll(rows)
                    }

                    // With pageTotal 3, pages 1, 2 and 3 are requested. After page 3, pageNo
                    // equals pageTotal, so the loop stops.
                    if (page.pageNo < page.pageTotal) {
                        hasNextPage = true
                        groupBean.childCurrent = page.pageNo + 1
                    }
                },
                {
                    //屏蔽loading
                }
            ) {
                // Reads childCurrent, which the success callback has advanced to the next page
                // number.
                insDataSource.getInstanceList(reqBean, groupBean, groupBean.childCurrent)
            }
        } while (hasNextPage)
    }


    fun searchInstanceList(reqBean: InstanceReqBean) {
        viewModelScope.launch {
            requestApiWithList(
                { code, msg ->
                    searchErrorData.postValue(Event(msg))
                },
                { result, showTip ->
                    GlobalData.severTime = result.ts ?: System.currentTimeMillis()
                    // A missing list counts as an empty result, so the previous results are still
                    // cleared.
                    val rows = result.data?.list ?: mutableListOf()
                    searchResultList.clear()
                    searchResultList.addAll(rows)
                    searchDoneData.postValue(Event(Unit))

                },
                {
                    // Forwards the loading value to the base class's loadingLiveData. The other
                    // requests ignore it.
                    loadingLiveData.postValue(Event(it))
                }
            ) {
                insDataSource.searchInstanceList(reqBean)
            }
        }
    }

    fun sortMapByPosition(map: Map<GroupBean, List<Any>>): Map<GroupBean, List<Any>> {
        // sortedBy is stable and LinkedHashMap keeps insertion order. For example, positions 2, 0,
        // 1 come out as 0, 1, 2.
        return map.toList()
            .sortedBy { it.first.position }
            .toMap(LinkedHashMap())

    }
}
