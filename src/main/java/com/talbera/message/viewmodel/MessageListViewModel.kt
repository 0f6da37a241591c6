/*
 * Exposes message-list loading and read-marking to the UI as one-shot Event values on LiveData.
 * loadMessageList runs a fetch in viewModelScope and routes the outcome to messageList,
 * errorMessage or the base class's loading state. markMessagesRead sends ids and reports that same
 * id list back through readSuccess or readFailure. Every value is set with postValue, so the
 * request callbacks may run off the main thread.
 */
package com.talbera.message.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.talbera.basic.SingletonHolder
import com.talbera.basic.bean.ApiResultList
import com.talbera.basic.bean.MessageInfoBean
import com.talbera.basic.data.network.error.API_ERROR
import com.talbera.basic.data.network.flow.requestApi
import com.talbera.basic.data.network.flow.requestApiWithList
import com.talbera.basic.datasource.MessageDataSource
import com.talbera.basic.helper.report.EventTrackingHelper
import com.talbera.bizlibrary.utils.Event
import com.talbera.bizlibrary.viewmodel.BaseViewModel
import com.google.gson.JsonObject
import kotlinx.coroutines.launch

/********************
 * @FileName: com.talbera.message.viewmodel
 * @Description: 消息列表ViewModel
 ********************/
class MessageListViewModel(private val msgDatasource: MessageDataSource) : BaseViewModel() {

    private val _messageList = MutableLiveData<Event<ApiResultList<List<MessageInfoBean>>>>()
    val messageList: LiveData<Event<ApiResultList<List<MessageInfoBean>>>> = _messageList

    private val _errorMessage = MutableLiveData<Event<String>>()
    val errorMessage: LiveData<Event<String>> = _errorMessage

    private val _readFailure = MutableLiveData<Event<List<Long>>>()
    val readFailure: LiveData<Event<List<Long>>> = _readFailure

    private val _readSuccess = MutableLiveData<Event<List<Long>>>()
    val readSuccess: LiveData<Event<List<Long>>> = _readSuccess

    /**
     * Requests one page of 20 items for category cate, and each result is posted as a new value
     * rather than merged with earlier ones.
     */
    fun loadMessageList(cate: Int) {
        viewModelScope.launch {
            requestApiWithList(
                { _, msg ->
                    _errorMessage.postValue(Event(msg))
                },
                { result, _ ->
                    if (result.data == null) {
                        // A success with null data is treated as a failure, so observers of
                        // messageList get nothing for this call.
                        val error = API_ERROR.RESULT_DATA_EMPTY
                        // The message is the resource text followed by the numeric code in
                        // parentheses, for example text(code).
                        val errorMsg = "${
                            SingletonHolder.APPLICATION.resources.getString(
                                error.errMsg
                            )
                        }(${error.code})"
                        _errorMessage.postValue(Event(errorMsg))

                        // A return_data_error tracking event records which call returned empty
                        // data.
                        val obj = JsonObject()
                        obj.addProperty("interfaceName", "MessageListActivity getMessageByCategory")
                        obj.addProperty("dataName", "page == null")
                        EventTrackingHelper.reportInfo("return_data_error", obj)
                    } else {
                        _messageList.postValue(Event(result.data!!))
                    }
                },
                {
                    // Forwards the loading state reported by the request helper to the base
                    // class's loadingLiveData.
                    loadingLiveData.postValue(Event(it))
                }
            ) {
                msgDatasource.getMessageList(cate, 20)
            }
        }
    }

    fun markMessagesRead(messageIds: List<Long>) {
        // An empty list returns without a request, so neither readSuccess nor readFailure fires.
        if (messageIds.isEmpty()) {
            return
        }
        // The ids go to the server as one comma-separated string, so [3, 7] becomes "3,7".
        val ids = messageIds.joinToString(",")
        viewModelScope.launch {
            requestApi(
                { _, _ ->
                    _readFailure.postValue(Event(messageIds))
                },
                { _, _ ->
                    _readSuccess.postValue(Event(messageIds))
                }
            ) {
                msgDatasource.readMessages(ids)
            }
        }
    }
}
