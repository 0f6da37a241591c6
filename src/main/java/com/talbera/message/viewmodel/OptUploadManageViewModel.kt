/*
 * loadGroup fetches the group's detail for the upload screen's header. upload chains two calls
 * inside one requestApi block: it first asks for an upload address, then sends the file there.
 * Failures from the detail load and from either upload step all go to the single error event.
 */
package com.talbera.message.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.talbera.basic.bean.ApiBaseResult
import com.talbera.basic.data.network.flow.requestApi
import com.talbera.bizlibrary.utils.Event
import com.talbera.bizlibrary.viewmodel.BaseViewModel
import com.talbera.message.bean.PreInstallGroupDetailBean
import com.talbera.message.datasource.OptUploadManageDataSource
import java.io.File
import kotlinx.coroutines.launch

/** Uploads an app into a pre-install group: the group, then where to upload, then the file. */
class OptUploadManageViewModel(private val dataSource: OptUploadManageDataSource) : BaseViewModel() {
    private val _detail = MutableLiveData<Event<PreInstallGroupDetailBean>>()
    val detail: LiveData<Event<PreInstallGroupDetailBean>> = _detail
    private val _uploaded = MutableLiveData<Event<String>>()
    val uploaded: LiveData<Event<String>> = _uploaded
    private val _error = MutableLiveData<Event<String>>()
    val error: LiveData<Event<String>> = _error

    fun loadGroup(groupId: String) {
        viewModelScope.launch {
            requestApi({ _, msg -> _error.postValue(Event(msg)) }, { data, _ -> _detail.postValue(Event(data)) },
                { if (it) startLoad() else endLoad() }) {
                dataSource.getPreInstallGroupDetail3(groupId)
            }
        }
    }

    /** Asks where to upload, then sends the file there, and deletes it; [uploaded] gets its name. */
    fun upload(groupId: String, file: File) {
        viewModelScope.launch {
            // On success, the event carries the file's name, for example "b.apk", for the toast.
            requestApi({ _, msg -> _error.postValue(Event(msg)) }, { _, _ -> _uploaded.postValue(Event(file.name)) },
                { if (it) startLoad() else endLoad() }, { file.delete() }) {
                val url = dataSource.getPreInstallUploadUrl2()
                // If the address request fails, its code, message and ts are wrapped in an
                // ApiBaseResult with Unit data, so requestApi gets the same result type as from
                // the upload. The file is then never sent.
                if (url.isSuccess) dataSource.uploadPreInstallApp(url.data, groupId, file) else ApiBaseResult<Any>(url.code, url.msg, Unit, url.ts)
            }
        }
    }
}
