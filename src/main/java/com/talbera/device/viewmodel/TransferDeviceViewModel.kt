/*
 * Runs the transfer of cloud phones. transferDeviceCaptcha asks the server to send a code to the
 * account. If the server first wants an image captcha, needCaptchaCode fires, and the caller can
 * call again with the code the user typed as imgCode. transferDevice then submits the code along
 * with the phone ids and the target account, and loadRecords pages the transfer history 20 at a
 * time. Results and errors are set on the main thread, and the first two calls show loading while
 * they run.
 */
package com.talbera.device.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.talbera.basic.bean.ApiResultList
import com.talbera.basic.data.network.error.API_ERROR
import com.talbera.basic.data.network.flow.requestApi
import com.talbera.bizlibrary.utils.Event
import com.talbera.bizlibrary.viewmodel.BaseViewModel
import com.talbera.device.api.DeviceApiManager
import com.talbera.device.bean.TransferHistoryBean
import com.talbera.device.bean.TransferResultBean
import com.talbera.device.datasource.TransferManagerDataSource
import kotlinx.coroutines.launch

/** Transferring cloud phones: the code sent to the user's own phone or mail (past an image captcha when asked), then the transfer. */
class TransferDeviceViewModel : BaseViewModel() {
    /**
     * The error messages of both transfer steps.
     */
    val toastMsg = MutableLiveData<Event<String>>()
    val getCaptchaSuccess = MutableLiveData<Event<Unit>>()
    val transferResponse = MutableLiveData<Event<TransferResultBean>>()
    val needCaptchaCode = MutableLiveData<Event<Unit>>()
    /** The transfer was refused: the code is shown as wrong. */
    val verifyTips = MutableLiveData<Event<String>>()
    /** A page of the transfer history, or its error. */
    val recordData = MutableLiveData<Event<ApiResultList<MutableList<TransferHistoryBean>>>>()
    val recordError = MutableLiveData<Event<String>>()

    fun transferDeviceCaptcha(account: String, type: String, imgCode: String) {
        viewModelScope.launch {
            // Only the IMAGE_CAPTCHA error code is routed to needCaptchaCode; any other failure is
            // shown as a message.
            requestApi({ code, msg ->
                if (code == API_ERROR.IMAGE_CAPTCHA.code) needCaptchaCode.value = Event(Unit) else toastMsg.value = Event(msg)
            }, { _: Any?, _ -> getCaptchaSuccess.value = Event(Unit) }, { loadingLiveData.value = Event(it) }) {
                DeviceApiManager.api.sendCaptcha(type, account, imgCode)
            }
        }
    }

    fun transferDevice(code: String, ids: String, account: String) {
        viewModelScope.launch {
            // A failure is both shown as a message and set on verifyTips, whatever its error code.
            requestApi({ _, msg ->
                toastMsg.value = Event(msg)
                verifyTips.value = Event(msg)
            }, { data: TransferResultBean, _ -> transferResponse.value = Event(data) }, { loadingLiveData.value = Event(it) }) {
                TransferManagerDataSource().confirmTransfer(code, ids, account)
            }
        }
    }

    fun loadRecords(pageNo: Int) {
        viewModelScope.launch {
            requestApi({ _, msg -> recordError.value = Event(msg) }, { data: ApiResultList<MutableList<TransferHistoryBean>>, _ -> recordData.value = Event(data) }) {
                // The page size is fixed at 20.
                TransferManagerDataSource().getTransferRecords(pageNo, 20)
            }
        }
    }
}
