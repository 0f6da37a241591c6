/*
 * Loads instance groups and, for a chosen set of groups, each group's instances, and exposes
 * results and errors to the UI as one-shot Event LiveData. getGroupList drops groups that have no
 * instances before posting them. getSelectInstanceList starts one child request per group inside a
 * single parent coroutine. Each child merges its instances into the shared selectedInstances map,
 * keyed by group id. The map is posted once the parent and all of its children have finished.
 */
package com.talbera.other.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.talbera.basic.bean.ApiBaseResult
import com.talbera.basic.bean.GroupBean
import com.talbera.basic.bean.InstanceReqBean
import com.talbera.basic.data.network.flow.requestApiWithList
import com.talbera.basic.datasource.InstanceDataSourceIml
import com.talbera.bizlibrary.utils.Event
import com.talbera.bizlibrary.viewmodel.BaseViewModel
import com.talbera.libutil.commonutil.Clog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PermissionInsSelectModel(private val dataSource: InstanceDataSourceIml) : BaseViewModel() {
    private val groupLiveData = MutableLiveData<Event<ApiBaseResult<MutableList<GroupBean>>>>()
    val groupData: LiveData<Event<ApiBaseResult<MutableList<GroupBean>>>> = groupLiveData
    private val errorLiveData = MutableLiveData<Event<String>>()
    val errorData: LiveData<Event<String>> = errorLiveData
    private val selectResultLiveData = MutableLiveData<Event<MutableMap<Long, MutableMap<PermissionData, PermissionInstanceInfoBean>>>>()
    val selectResultData: LiveData<Event<MutableMap<Long, MutableMap<PermissionData, PermissionInstanceInfoBean>>>> = selectResultLiveData
    /**
     * Shared by all getInstanceData callbacks and posted as the same map object each time; nothing
     * here clears it, so entries from earlier calls remain.
     */
    private val selectedInstances = mutableMapOf<Long, MutableMap<PermissionData, PermissionInstanceInfoBean>>()

    fun getGroupList(reqBean: InstanceReqBean) {
        viewModelScope.launch {
            requestApiWithList(
                errorBlock = { _, msg ->
                    errorLiveData.postValue(Event(msg))
                },
                responseCallback = { result, _ ->
                    // 去掉没有实例的分组
                    result.data?.iterator()?.apply {
                        // Removes through the iterator so the list can shrink while it is being
                        // walked; for instance counts 3, 0, 5 the posted list keeps only the
                        // groups with 3 and 5.
                        while (hasNext()) {
                            if (next().instanceCount == 0) {
                                remove()
                            }
                        }
                    }
                    groupLiveData.postValue(Event(result))
                },
                requestState = {}) {
                val result = dataSource.getGroupList(reqBean, this@PermissionInsSelectModel)
                // A failure posts its message here and then yields null through getOrNull.
                if (result.isFailure) {
                    errorLiveData.postValue(Event(result.getErrorMsg()))
                }
                result.getOrNull()
            }
        }
    }

    fun getSelectInstanceList(groupList: List<GroupBean>, reqBean: InstanceReqBean) {
        viewModelScope.launch {
            // 每个分组在本作用域内各自加载，全部完成后才会回调 invokeOnCompletion
            groupList.forEach { group ->
                getInstanceData(group, reqBean, this)
            }
        }.invokeOnCompletion {
            // invokeOnCompletion fires once the parent job ends, which under structured
            // concurrency is after every child launched by getInstanceData, and it also fires on
            // cancellation or failure.
            Clog.d("select_all", "全拿到")
            selectResultLiveData.postValue(Event(selectedInstances))
        }
    }

    /**
     * Launches into the caller's scope rather than viewModelScope, so the request becomes a child
     * of the parent job in getSelectInstanceList.
     */
    private fun getInstanceData(groupBean: GroupBean, reqBean: InstanceReqBean, coroutineScope: CoroutineScope) {
        coroutineScope.launch {
            // Each response is merged into selectedInstances under groupBean.groupId, and the
            // group's map is created on first use; instances with equal getSimpleData() keys
            // overwrite earlier ones.
            requestApiWithList(
                requestState = { isShow ->
                    if (isShow) startLoad() else endLoad()
                },
                errorBlock = { code, msg ->
                    errorLiveData.postValue(Event(msg))
                },
                responseCallback = { data, _ ->
                    val selectedGroupData = selectedInstances.getOrPut(groupBean.groupId) { mutableMapOf() }
                    data.data?.forEach { instance ->
                        selectedGroupData[instance.getSimpleData()] = instance
                    }
                }) {
                dataSource.getInstanceList(reqBean, groupBean.groupId, this@PermissionInsSelectModel)
            }

        }
    }
}
