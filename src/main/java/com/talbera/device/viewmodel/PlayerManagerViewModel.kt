/*
 * Carries the player's network requests and UI events through LiveData. Each request runs in
 * viewModelScope and posts either to its own success LiveData or, for switching and paging, to the
 * shared requestApiError. Switching takes two calls: clickSwitchInstance loads the groups, then
 * getInstanceListByGroupId loads one group's phones. To page through the list the player came
 * from, a snapshot of playerSwitchContext goes to loadNextSwitchPage, and its result comes back
 * paired with that same snapshot. isLoadingNextSwitchPage, loadingSwitchPageContext and
 * pendingSwitchDirection are not changed by this class's methods.
 */
package com.talbera.device.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.talbera.basic.bean.ApiBaseResult
import com.talbera.basic.bean.GroupBean
import com.talbera.basic.bean.InstanceBean
import com.talbera.basic.bean.InstanceReqBean
import com.talbera.basic.bean.PlayerBean
import com.talbera.basic.bean.PlayerSwitchContext
import com.talbera.basic.data.network.flow.requestApi
import com.talbera.basic.data.network.flow.requestApiWithList
import com.talbera.bizlibrary.utils.Event
import com.talbera.bizlibrary.viewmodel.BaseViewModel
import com.talbera.device.api.DeviceApiManager
import com.talbera.device.biz.player.PlayerSdkEvent
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** The player's requests (play auth, groups and phones to switch to, the next page of the list it came from) and the SDK's events. */
class PlayerManagerViewModel : BaseViewModel() {
    /**
     * Posts the play auth entries, the phone they were asked for, and a mutable copy of the list
     * that was passed in.
     */
    val getPlayAuthInfoSuccess = MutableLiveData<Event<Triple<List<PlayerBean>, InstanceBean, MutableList<InstanceBean>>>>()
    val getPlayAuthInfoError = MutableLiveData<Event<Pair<Int, String>>>()
    val updateGroupListSuccess = MutableLiveData<Event<List<GroupBean>>>()
    /**
     * A group's phones, paired with the group id they were loaded for.
     */
    val updateInstanceListSuccess = MutableLiveData<Event<Pair<List<InstanceBean>, Long>>>()
    /**
     * Echoes back the context the page was asked with, so the reply can be matched to its request;
     * the result itself stays untyped.
     */
    val loadNextSwitchPageSuccess = MutableLiveData<Event<Pair<PlayerSwitchContext, ApiBaseResult<*>>>>()
    val requestApiError = MutableLiveData<Event<String>>()
    val sdkUiEvents = MutableLiveData<Event<PlayerSdkEvent>>()

    var playerSwitchContext = PlayerSwitchContext()
    var isLoadingNextSwitchPage = false
    var loadingSwitchPageContext: PlayerSwitchContext? = null
    /** 1 while a switch to the next phone waits for the next page. */
    var pendingSwitchDirection = 0
    /**
     * Only the latest loadNextSwitchPage job is kept, so cancelLoadNextSwitchPage stops that one
     * alone.
     */
    private var nextPageJob: Job? = null

    fun getPlayAuthInfo(instance: InstanceBean, instanceList: List<InstanceBean>) {
        viewModelScope.launch {
            requestApi({ code, msg -> getPlayAuthInfoError.postValue(Event(Pair(code, msg))) }, { data: List<PlayerBean>, _ ->
                getPlayAuthInfoSuccess.postValue(Event(Triple(data, instance, instanceList.toMutableList())))
            }) { DeviceApiManager.api.getPlayAuth("${instance.instanceId}") }
        }
    }

    fun clickSwitchInstance() {
        viewModelScope.launch {
            requestApi({ _, msg -> requestApiError.postValue(Event(msg)) }, { data: List<GroupBean>, _ ->
                updateGroupListSuccess.postValue(Event(data))
            }) { DeviceApiManager.api.getGroupList(InstanceReqBean().fields()) }
        }
    }

    /**
     * Asks for page 1 with 300 phones per page and never a later page, so a larger group shows
     * only its first 300 phones.
     */
    fun getInstanceListByGroupId(groupId: Long) {
        viewModelScope.launch {
            requestApiWithList({ _, msg -> requestApiError.postValue(Event(msg)) }, { result, _ ->
                updateInstanceListSuccess.postValue(Event(Pair(result.data.list.orEmpty(), groupId)))
            }) { DeviceApiManager.api.getInstanceList(InstanceReqBean(groupId = groupId).fields(), 1, 300) }
        }
    }

    fun loadNextSwitchPage(context: PlayerSwitchContext) {
        nextPageJob = viewModelScope.launch {
            requestApiWithList({ _, msg -> requestApiError.postValue(Event(msg)) }, { result, _ ->
                loadNextSwitchPageSuccess.postValue(Event(Pair(context, result)))
            }) { DeviceApiManager.api.getInstanceList(context.requestBean.fields(), context.nextPage, context.pageSize) }
        }
    }

    fun cancelLoadNextSwitchPage() {
        nextPageJob?.cancel()
    }

    /**
     * Copies the context along with its own copy of requestBean, so later changes made through the
     * live context's requestBean don't reach the snapshot.
     */
    fun getPlayerSwitchContextSnapshot() = playerSwitchContext.copy(requestBean = playerSwitchContext.requestBean.copy())

    fun emitSdkEvent(event: PlayerSdkEvent) {
        // Uses value rather than postValue, so this must be called on the main thread.
        sdkUiEvents.value = Event(event)
    }
}
