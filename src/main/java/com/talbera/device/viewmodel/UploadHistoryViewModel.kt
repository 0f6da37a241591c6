package com.talbera.device.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.talbera.basic.data.network.flow.requestApi
import com.talbera.bizlibrary.utils.Event
import com.talbera.bizlibrary.viewmodel.BaseViewModel
import com.talbera.device.bean.UploadHistoryBean
import com.talbera.device.datasource.UploadDataSourceIml
import kotlinx.coroutines.launch

/** The files that arrived on the user's phones: the list, deleting one record, clearing all. */
class UploadHistoryViewModel : BaseViewModel() {
    private val dataSource = UploadDataSourceIml()
    private val _history = MutableLiveData<Event<MutableList<UploadHistoryBean>>>()
    val history: LiveData<Event<MutableList<UploadHistoryBean>>> = _history
    private val _deleted = MutableLiveData<Event<Int>>()
    /** The position of the deleted record. */
    val deleted: LiveData<Event<Int>> = _deleted
    private val _error = MutableLiveData<Event<String>>()
    val error: LiveData<Event<String>> = _error

    fun load() {
        viewModelScope.launch {
            requestApi({ _, msg -> _error.postValue(Event(msg)) }, { data, _ -> _history.postValue(Event(data.list ?: mutableListOf())) },
                { if (it) startLoad() else endLoad() }) { dataSource.getUploadRecords(FILE_UPLOAD_TYPE, 1, PAGE_SIZE) }
        }
    }

    fun delete(fileRecordId: Long, position: Int) {
        viewModelScope.launch {
            requestApi({ _, msg -> _error.postValue(Event(msg)) }, { _, _ -> _deleted.postValue(Event(position)) }) {
                dataSource.deleteUploadRecord(fileRecordId)
            }
        }
    }

    fun clear() {
        viewModelScope.launch {
            requestApi({ _, msg -> _error.postValue(Event(msg)) }, { _, _ -> _history.postValue(Event(mutableListOf())) },
                { if (it) startLoad() else endLoad() }) { dataSource.removeUploadHistory(FILE_UPLOAD_TYPE) }
        }
    }

    companion object {
        /** Uploads to cloud phones (UploadingListViewModel's taskType). */
        const val FILE_UPLOAD_TYPE = "instance"
        const val PAGE_SIZE = 100
    }
}
