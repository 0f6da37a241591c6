/*
 * Backs the group's app list screen. loadApps fetches the group's detail and posts it to detail,
 * or the message to loadError. removeApp deletes one app and posts Unit to removed, or the message
 * to removeError. Both pass requestApi's loading flag to startLoad and endLoad.
 */
package com.talbera.message.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.talbera.basic.data.network.flow.requestApi
import com.talbera.bizlibrary.utils.Event
import com.talbera.bizlibrary.viewmodel.BaseViewModel
import com.talbera.message.bean.PreInstallGroupDetailBean
import com.talbera.message.datasource.OptPreInstallAppManageDataSource
import kotlinx.coroutines.launch

/**
 * A pre-install group's apps, from the group's detail, and their removal. (The group's app list
 * call, getPreInstallApps, sends just what the group's deletion sends, to the same blank path.)
 */
class OptPreInstallAppManageViewModel(private val dataSource: OptPreInstallAppManageDataSource) : BaseViewModel() {
    private val _detail = MutableLiveData<Event<PreInstallGroupDetailBean>>()
    val detail: LiveData<Event<PreInstallGroupDetailBean>> = _detail
    private val _loadError = MutableLiveData<Event<String>>()
    val loadError: LiveData<Event<String>> = _loadError
    private val _removed = MutableLiveData<Event<Unit>>()
    val removed: LiveData<Event<Unit>> = _removed
    private val _removeError = MutableLiveData<Event<String>>()
    val removeError: LiveData<Event<String>> = _removeError

    fun loadApps(groupId: String) {
        viewModelScope.launch {
            // Load and removal failures use separate events, so the screen can show the fail state
            // for one and only a toast for the other.
            requestApi({ _, msg -> _loadError.postValue(Event(msg)) }, { data, _ -> _detail.postValue(Event(data)) },
                { if (it) startLoad() else endLoad() }) {
                dataSource.getPreInstallGroupDetail2(groupId)
            }
        }
    }

    /**
     * Posts no updated list itself; the observer of removed is expected to call loadApps again.
     */
    fun removeApp(appId: String) {
        viewModelScope.launch {
            requestApi({ _, msg -> _removeError.postValue(Event(msg)) }, { _, _ -> _removed.postValue(Event(Unit)) },
                { if (it) startLoad() else endLoad() }) {
                dataSource.deletePreInstallApp(appId)
            }
        }
    }
}
