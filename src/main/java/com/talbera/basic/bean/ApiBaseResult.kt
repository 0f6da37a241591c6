package com.talbera.basic.bean

/**
 * Envelope of every cloud-client answer: {code, msg, data, ts}. Code 200 is success; any other
 * code is an error described by msg (1000000008 means the access token expired). data is typed
 * as the caller expects, but is null when the server sends none.
 */
class ApiBaseResult<T>(
    val code: Int?,
    val msg: String?,
    val data: T,
    val ts: Long
) {
    val isSuccess: Boolean
        get() = code == SUCCESS_CODE

    companion object {
        const val SUCCESS_CODE = 200
    }
}
