/*
 * Runs a server call that returns ApiBaseResult inside a cold Flow on the IO dispatcher. A null or
 * failed result goes to errorBlock on the main thread, and a successful one is emitted. Result
 * code 1000000008 starts a token refresh, which saves the returned user info and retries the call
 * once, or, if the refresh fails, shows a toast and opens login. The onMain* wrappers run
 * requestState(true) at start, map thrown exceptions to errorBlock, then run requestState(false)
 * and completion, all on Dispatchers.Main. The three suspend entry points collect this flow and
 * pass on the data, the whole result, or the data paired with ts.
 */
package com.talbera.basic.data.network.flow

import com.talbera.basic.SingletonHolder
import com.talbera.basic.api.BasicApiManager
import com.talbera.basic.bean.ApiBaseResult
import com.talbera.basic.data.network.error.API_ERROR
import com.talbera.basic.data.network.error.ExceptionHandler
import com.talbera.basic.global.GlobalJumpUtil
import com.talbera.basic.utils.UserInfoOperationUtil
import com.talbera.bizlibrary.utils.AppBasicConfigHelper
import com.talbera.libutil.commonutil.Clog
import com.talbera.libutil.commonutil.MMKVUtil
import com.talbera.libutil.uiutil.widget.ToastHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart

//catch异常后在主线程执行自定义action，有别于Flow自带的catch
fun <T> Flow<T>.onMainCatch(action: suspend (Throwable) -> Unit): Flow<T> {
    // Unlike a plain catch, the action is switched to Main; like catch, it only sees exceptions
    // from upstream, not from the collector's own block.
    return this.catch { throwable ->
        withContext(Dispatchers.Main) {
            action.invoke(throwable)
        }
    }
}

fun <T> Flow<T>.onMainCompletion(action: suspend (Throwable?) -> Unit): Flow<T> {
    // onCompletion fires on normal end (throwable null), on failure and on cancellation, so the
    // action runs in every case.
    return this.onCompletion { throwable ->
        withContext(Dispatchers.Main) {
            action.invoke(throwable)
        }
    }
}

fun <T> Flow<T>.onMainStart(action: suspend () -> Unit): Flow<T> {
    // The action finishes on Main before the upstream call starts.
    return this.onStart {
        withContext(Dispatchers.Main) {
            action.invoke()
        }
    }
}



//刷新token接口
private suspend fun <T> refreshToken(
    requestCall: suspend () -> ApiBaseResult<T>?,
    errorBlock: ((errCode: Int, errMsg: String) -> Unit)?,
    responseCallback: suspend (result: ApiBaseResult<T>) -> Unit
) {
    //获取refreshToken
    val refreshToken = MMKVUtil.decodeString("refreshToken","")
    val baseResult = BasicApiManager.api.refreshToken(refreshToken!!)
    Clog.d("tokenBug","baseResult code："+baseResult.code)
    //查看从服务器是否获取到值
    if (baseResult.isSuccess){
        // User info is saved only when data is non-null, and it is saved before the retry so the
        // retried call runs after the stored info is updated.
        baseResult.data?.run {
            UserInfoOperationUtil.saveUserInfo(this)
            UserInfoOperationUtil.updateOtherProcessUserInfo(this)
        }
        Clog.d("tokenBug","再次请求原接口")
        // The call is retried only once: a second failure, even the same expired-token code, goes
        // to errorBlock instead of refreshing again.
        val responseBean = requestCall()
        if (responseBean == null) {
            withContext(Dispatchers.Main) {
                errorBlock?.invoke(
                    API_ERROR.RESULT_DATA_EMPTY.code,
                    SingletonHolder.APPLICATION.getString(API_ERROR.RESULT_DATA_EMPTY.errMsg)
                )
            }
            return
        }
        if (!responseBean.isSuccess) {
            withContext(Dispatchers.Main) {
                errorBlock?.invoke(responseBean.code!!, responseBean.msg ?: "")
            }
            return
        }
        // When called from requestApiFlow this callback is its emit, so the retried result leaves
        // through the same flow.
        responseCallback.invoke(responseBean)
    }else{
        Clog.d("tokenBug","baseResult 获取token失败")
        // With no live top activity the failed refresh is only logged; errorBlock is not called,
        // so the caller sees completion with neither data nor error.
        AppBasicConfigHelper.notDestroyedTopActivity?.let {
            withContext(Dispatchers.Main) {
                ToastHelper.show(baseResult.msg)
                GlobalJumpUtil.launchLogin2(it, "token_out")
            }
        }
    }
}



//后台返回的标准数据格式进行解析
suspend fun <T> requestApi(
    errorBlock: ((errCode: Int, errMsg: String) -> Unit)? = null,
    responseCallback: (t: T, msg:String) -> Unit,
    requestState: ((visible: Boolean) -> Unit)? = null,
    completion: (() -> Unit)? = null,
    requestCall: suspend () -> ApiBaseResult<T>?
) {
    requestApiFlow(
        errorBlock = errorBlock,
        requestState = requestState,
        completion = completion,
        requestCall = requestCall
    ).collect {
        // The collector is reached only for successful results, so data comes from a success
        // response.
        responseCallback.invoke(it.data, it.msg?:"")
    }
}

fun <T> requestApiFlow(
    errorBlock: ((errCode: Int, errMsg: String) -> Unit)?,
    requestState: ((visible: Boolean) -> Unit)? = null,
    completion: (() -> Unit)? = null,
    requestCall: suspend () -> ApiBaseResult<T>?
): Flow<ApiBaseResult<T>> {
    //这里统一返回值
    return flow<ApiBaseResult<T>> {
        // flowOn below moves this block to IO, so each callback into the UI switches to Main
        // explicitly.
        val responseBean = requestCall()
        if (responseBean == null) {
            withContext(Dispatchers.Main) {
                errorBlock?.invoke(
                    API_ERROR.RESULT_DATA_EMPTY.code,
                    SingletonHolder.APPLICATION.getString(API_ERROR.RESULT_DATA_EMPTY.errMsg)
                )
            }
            return@flow
        }
        if (!responseBean.isSuccess) {
            //token过期时先刷新token再重新请求
            if (responseBean.code == 1000000008){
                // The lambda runs in the flow's own coroutine, so calling emit inside it is
                // allowed.
                refreshToken( requestCall, errorBlock ){ bean ->
                    emit(bean)
                }
            }else{
                withContext(Dispatchers.Main) {
                    errorBlock?.invoke(responseBean.code!!, responseBean.msg ?: "")
                }
            }
            // Both failure branches return here, so a failed first result is never emitted.
            return@flow
        }
        emit(responseBean)
    }.flowOn(Dispatchers.IO)
        .onMainStart {
            requestState?.invoke(true)
        }
        .onMainCatch {
            it.printStackTrace()
            //这里写入其他想要监听的逻辑，具体根据业务需求添加
            Clog.e("http", it.message)
            // Already on Main here, so errorBlock gets the mapped code and message without another
            // context switch.
            val apiError = ExceptionHandler.handleException(it)
            errorBlock?.invoke(apiError.errCode, apiError.errMsg)
        }
        .onMainCompletion {
            // Runs after success, error and exception alike, so the loading state is always
            // cleared.
            requestState?.invoke(false)
            completion?.invoke()
        }
}


//解析时多了一层ApiBaseResult
suspend fun <T> requestApiWithList(
    errorBlock: ((errCode: Int, errMsg: String) -> Unit)? = null,
    responseCallback: (result: ApiBaseResult<T>, msg: String) -> Unit,
    requestState: ((visible: Boolean) -> Unit)? = null,
    completion: (() -> Unit)? = null,
    requestCall: suspend () -> ApiBaseResult<T>?
) {
    requestApiFlow(
        errorBlock = errorBlock,
        requestState = requestState,
        completion = completion,
        requestCall = requestCall
    ).collect {
        responseCallback.invoke(it, it.msg ?: "")
    }
}

suspend fun <T> requestApiWithTs(
    errorBlock: ((errCode: Int, errMsg: String) -> Unit)? = null,
    responseCallback: (t: Pair<T,Long>, msg: String) -> Unit,
    requestState: ((visible: Boolean) -> Unit)? = null,
    completion: (() -> Unit)? = null,
    requestCall: suspend () -> ApiBaseResult<T>?
) {
    requestApiFlow(
        errorBlock = errorBlock,
        requestState = requestState,
        completion = completion,
        requestCall = requestCall
    ).collect {
        // ts is passed unchanged next to data so callers get the response timestamp with the
        // payload.
        responseCallback.invoke(Pair(it.data, it.ts), it.msg ?: "")
    }
}
