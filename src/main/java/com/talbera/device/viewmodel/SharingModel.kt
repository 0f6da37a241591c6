package com.talbera.device.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.talbera.basic.bean.ApiBaseResult
import com.talbera.basic.bean.ApiResultList
import com.talbera.basic.bean.SharingInfoBean
import com.talbera.basic.data.network.flow.requestApi
import com.talbera.bizlibrary.utils.Event
import com.talbera.bizlibrary.viewmodel.BaseViewModel
import com.talbera.device.bean.SharingResultBean
import com.talbera.device.datasource.SharingDataSourceIml
import kotlinx.coroutines.launch

/**
 * Sharing cloud phones: shares to an account and share codes, accepting a code, one phone's share,
 * and the paged share records (shareType 1 mine, 2 to me) or share codes (3), whose entries the
 * renewal and cancel calls then name (instance ids for records, codes for share codes).
 */
class SharingModel : BaseViewModel() {
    private val dataSource = SharingDataSourceIml()
    private var shareType = 3
    private val sharingList = MutableLiveData<Event<ApiResultList<MutableList<SharingInfoBean>>>>()
    private val listError = MutableLiveData<Event<String>>()
    private val addTimeResult = MutableLiveData<Event<SharingResultBean?>>()
    private val addTimeError = MutableLiveData<Event<String>>()
    private val cancelSuccess = MutableLiveData<Event<Unit>>()
    private val cancelError = MutableLiveData<Event<String>>()
    private val shareResult = MutableLiveData<Event<SharingResultBean>>()
    private val sharingInfo = MutableLiveData<Event<SharingInfoBean>>()
    private val toast = MutableLiveData<Event<String>>()

    fun sharingListData(): LiveData<Event<ApiResultList<MutableList<SharingInfoBean>>>> = sharingList
    fun sharingListError(): LiveData<Event<String>> = listError
    fun addSharingTimeResult(): LiveData<Event<SharingResultBean?>> = addTimeResult
    fun addSharingTimeError(): LiveData<Event<String>> = addTimeError
    fun cancelSharingSuccess(): LiveData<Event<Unit>> = cancelSuccess
    fun cancelSharingError(): LiveData<Event<String>> = cancelError
    /** The outcome of sharing phones or accepting share codes. */
    fun shareResultData(): LiveData<Event<SharingResultBean>> = shareResult
    fun sharingInfoData(): LiveData<Event<SharingInfoBean>> = sharingInfo
    /** Errors of sharing, accepting and loading one share. */
    fun toastData(): LiveData<Event<String>> = toast

    fun loadSharingList(keyword: String, pageNo: Int, shareType: Int = 3) {
        this.shareType = shareType
        viewModelScope.launch {
            requestApi({ _, msg -> listError.value = Event(msg) }, { data: ApiResultList<MutableList<SharingInfoBean>>, _ ->
                sharingList.value = Event(data)
            }) {
                if (shareType == 3) dataSource.searchSharing(keyword, pageNo, PAGE_SIZE)
                else dataSource.searchSharingByType(keyword, pageNo, PAGE_SIZE, shareType)
            }
        }
    }

    fun addSharingTime(keys: String, duration: Long, durationType: String) {
        viewModelScope.launch {
            requestApi({ _, msg -> addTimeError.value = Event(msg) }, { data: SharingResultBean?, _ -> addTimeResult.value = Event(data) },
                { loadingLiveData.value = Event(it) }) {
                if (shareType == 3) dataSource.updateShareCodes(keys, duration, durationType)
                else dataSource.shareDevices(keys, duration, durationType)
            }
        }
    }

    fun cancelSharing(keys: String) {
        viewModelScope.launch {
            requestApi({ _, msg -> cancelError.value = Event(msg) }, { _: Any?, _ -> cancelSuccess.value = Event(Unit) },
                { loadingLiveData.value = Event(it) }) {
                if (shareType == 3) dataSource.cancelShareCodes(keys) else dataSource.cancelSharing(keys)
            }
        }
    }

    /** Shares the phones to [account] for [duration] of [durationType], or makes a share code for each when [account] is null. */
    fun share(instanceIds: String, duration: Long, durationType: String, account: String?) = shareCall {
        if (account == null) dataSource.resetShare(instanceIds, durationType, duration)
        else dataSource.shareToAccount(instanceIds, durationType, duration, account)
    }

    /** Accepts the phones shared by these codes (comma separated). */
    fun acceptCodes(codes: String) = shareCall { dataSource.getShareCodeInfo(codes) }

    private fun shareCall(call: suspend () -> ApiBaseResult<SharingResultBean>?) {
        viewModelScope.launch {
            requestApi({ _, msg -> toast.value = Event(msg) }, { data: SharingResultBean, _ -> shareResult.value = Event(data) },
                { loadingLiveData.value = Event(it) }, requestCall = call)
        }
    }

    /** The share of one phone: its code (type 3), or the share by me (1) or to me (2). */
    fun loadSharingInfo(type: Int, instanceId: Long) {
        viewModelScope.launch {
            requestApi({ _, msg -> toast.value = Event(msg) }, { data: SharingInfoBean, _ -> sharingInfo.value = Event(data) }) {
                if (type == 3) dataSource.getShareInfo(instanceId) else dataSource.setSharingType(instanceId, type)
            }
        }
    }

    companion object {
        const val PAGE_SIZE = 20
    }
}
