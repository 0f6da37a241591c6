package com.talbera.device.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.talbera.basic.bean.ApiBaseResult
import com.talbera.basic.bean.ApiResultList
import com.talbera.basic.bean.GroupBean
import com.talbera.basic.bean.InsCountBean
import com.talbera.basic.bean.InstanceBean
import com.talbera.basic.bean.InstanceReqBean
import com.talbera.basic.bean.ScreenshotBean
import com.talbera.basic.data.http.API_URLs
import com.talbera.basic.data.network.flow.requestApi
import com.talbera.basic.data.network.flow.requestApiWithList
import com.talbera.basic.global.GlobalData
import com.talbera.basic.utils.UserInfoOperationUtil
import com.talbera.bizlibrary.utils.Event
import com.talbera.bizlibrary.viewmodel.BaseViewModel
import com.talbera.device.api.DeviceApiManager
import com.talbera.device.datasource.ExperienceCollectDataSourceIml
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The device tab's data: status counts, groups, the paged list of cloud phones, where their
 * previews are fetched, one phone's info and the free trial.
 */
class DeviceModel : BaseViewModel() {

    /** A status count and what it was asked for. */
    class CountResult(val data: InsCountBean, val refreshDialog: Boolean, val groupId: Long, val keyword: String, val isShowLoading: Boolean)

    val instanceCountData = MutableLiveData<Event<CountResult>>()
    /** A failed status count: its message, refreshDialog and isShowLoading. */
    val statusData = MutableLiveData<Event<Triple<String, Boolean, Boolean>>>()
    /** Groups, and whether loading the list they lead to shows loading. */
    val groupListData = MutableLiveData<Event<Pair<ApiBaseResult<List<GroupBean>>, Boolean>>>()
    val errorData = MutableLiveData<Event<String>>()
    val instanceListData = MutableLiveData<Event<ApiBaseResult<ApiResultList<MutableList<InstanceBean>>>>>()
    val listErrorData = MutableLiveData<Event<String>>()
    val screenshotData = MutableLiveData<Event<MutableList<ScreenshotBean>>>()
    val instanceData = MutableLiveData<Event<InstanceBean>>()
    /** A trial claim's outcome: whether the phone was claimed, and the server's message. */
    val trialData = MutableLiveData<Event<Pair<Boolean, String>>>()

    private val previewIds = linkedSetOf<String>()
    private var previewJob: Job? = null

    /** Whether the user may claim a free trial phone (GlobalData.trialQualification). */
    fun loadInitialData() {
        if (UserInfoOperationUtil.isUserNotLogin()) return
        viewModelScope.launch {
            requestApi(responseCallback = { qualification: Int, _ -> GlobalData.trialQualification = qualification }) {
                DeviceApiManager.api.getExperienceQualification()
            }
        }
    }

    /** Forgets the phones whose previews were asked for, before the list is loaded again. */
    fun resetData() {
        previewJob?.cancel()
        previewIds.clear()
    }

    /** The groups with all their phones counted; the list is loaded on their arrival. */
    fun loadGroupList() = requestInstanceCount(InstanceReqBean(), false)

    /** How many phones of the group, matching the keyword, are in each state. */
    fun requestInstanceList(groupId: Long, refreshDialog: Boolean, keyword: String, isShowLoading: Boolean) {
        viewModelScope.launch {
            requestApi({ _, msg -> statusData.postValue(Event(Triple(msg, refreshDialog, isShowLoading))) }, { data: InsCountBean, _ ->
                instanceCountData.postValue(Event(CountResult(data, refreshDialog, groupId, keyword, isShowLoading)))
            }) { DeviceApiManager.api.getInstanceCount(groupId, keyword) }
        }
    }

    /** The groups, each with how many phones match [reqBean]. */
    fun requestInstanceCount(reqBean: InstanceReqBean, isShowLoading: Boolean) {
        viewModelScope.launch {
            requestApiWithList({ _, msg -> errorData.postValue(Event(msg)) }, { result, _ ->
                groupListData.postValue(Event(Pair(result, isShowLoading)))
            }) { DeviceApiManager.api.getGroupList(reqBean.fields()) }
        }
    }

    fun requestInstances(reqBean: InstanceReqBean, pageNo: Int, pageSize: Int, isShowLoading: Boolean) {
        viewModelScope.launch {
            requestApiWithList({ _, msg -> listErrorData.postValue(Event(msg)) }, { result, _ ->
                GlobalData.severTime = result.ts
                instanceListData.postValue(Event(result))
            }) { DeviceApiManager.api.getInstanceList(reqBean.fields(), pageNo, pageSize) }
        }
    }

    /**
     * Where the previews of these phones, and of those asked for since the last reset, are
     * fetched; asked again every rms_client_screen_interval seconds (5 unless configured) while
     * previews are on, so they stay live.
     */
    fun loadInstanceStatus(ids: String) {
        previewIds += ids.split(',')
        previewJob?.cancel()
        previewJob = viewModelScope.launch {
            while (true) {
                if (GlobalData.screenshotsOnOff) {
                    requestApi(responseCallback = { data: MutableList<ScreenshotBean>, _ -> screenshotData.postValue(Event(data)) }) {
                        DeviceApiManager.api.getScreenshots(previewIds.joinToString(","))
                    }
                }
                delay((GlobalData.systemConfigMap["rms_client_screen_interval"]?.toLongOrNull() ?: 5) * 1000)
            }
        }
    }

    fun refreshSingleInstance(instanceId: Long) {
        viewModelScope.launch {
            requestApi(responseCallback = { data: InstanceBean, _ -> instanceData.postValue(Event(data)) }) {
                DeviceApiManager.api.getInstanceInfo(API_URLs.FIND_INSTANCE_INFO, instanceId)
            }
        }
    }

    /** Claims the free trial phone; once claimed, the user has no trial left. */
    @Suppress("UNCHECKED_CAST")
    fun receiveTrial() {
        viewModelScope.launch {
            requestApiWithList({ _, msg -> trialData.postValue(Event(Pair(false, msg))) }, { _, msg ->
                GlobalData.trialQualification = 0
                trialData.postValue(Event(Pair(true, msg)))
            }) { ExperienceCollectDataSourceIml().getExperienceData() as ApiBaseResult<Any>? }
        }
    }
}

internal fun InstanceReqBean.fields() = mapOf("keyword" to keyword, "groupId" to "$groupId", "online" to "$online",
    "offline" to "$offline", "maintain" to "$maintain", "disable" to "$disable", "expiringSoon" to "$expiringSoon",
    "sortType" to "$sortType", "sortWay" to "$sortWay", "proxyId" to "$proxyId")
