/*
 * Loads the group list and runs create, rename and delete through one private helper, change. All
 * three share the changed and changeError events and the same loading toggling, so an observer
 * cannot tell which change finished. loadGroups posts an empty list when the response has no data,
 * which the screen shows as its empty state.
 */
package com.talbera.message.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.talbera.basic.bean.ApiBaseResult
import com.talbera.basic.data.network.flow.requestApi
import com.talbera.bizlibrary.utils.Event
import com.talbera.bizlibrary.viewmodel.BaseViewModel
import com.talbera.message.bean.PreInstallGroupBean
import com.talbera.message.datasource.OptPreInstallGroupManageDataSource
import kotlinx.coroutines.launch

/**
 * The pre-install groups: list, create, rename, delete. A change that went through posts
 * [changed]; one that failed posts its message to [changeError].
 */
class OptPreInstallGroupManageViewModel(private val dataSource: OptPreInstallGroupManageDataSource) : BaseViewModel() {
    private val _groups = MutableLiveData<Event<List<PreInstallGroupBean>>>()
    val groups: LiveData<Event<List<PreInstallGroupBean>>> = _groups
    private val _loadError = MutableLiveData<Event<String>>()
    val loadError: LiveData<Event<String>> = _loadError
    private val _changed = MutableLiveData<Event<Unit>>()
    val changed: LiveData<Event<Unit>> = _changed
    private val _changeError = MutableLiveData<Event<String>>()
    val changeError: LiveData<Event<String>> = _changeError

    fun loadGroups() {
        viewModelScope.launch {
            // orEmpty turns null response data into an empty list, so observers always receive a
            // list.
            requestApi({ _, msg -> _loadError.postValue(Event(msg)) }, { data, _ -> _groups.postValue(Event(data.orEmpty())) },
                { if (it) startLoad() else endLoad() }) {
                dataSource.getPreInstallGroups()
            }
        }
    }

    fun addGroup(name: String) = change { dataSource.addPreInstallGroup(name) }

    fun renameGroup(groupId: String, name: String) = change { dataSource.updatePreInstallGroup(groupId, name) }

    fun deleteGroup(groupId: String) = change { dataSource.deletePreInstallGroup(groupId) }

    /**
     * The suspend call runs inside requestApi's block; any result data is dropped, and only Unit
     * is posted on success.
     */
    private fun change(call: suspend () -> ApiBaseResult<Any>?) {
        viewModelScope.launch {
            requestApi({ _, msg -> _changeError.postValue(Event(msg)) }, { _, _ -> _changed.postValue(Event(Unit)) },
                { if (it) startLoad() else endLoad() }) {
                call()
            }
        }
    }
}
