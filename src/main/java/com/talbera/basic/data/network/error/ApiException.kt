package com.talbera.basic.data.network.error

import com.talbera.basic.SingletonHolder

/** A failed request as the UI sees it: a code and a message to show. */
class ApiException(val errCode: Int, val errMsg: String, cause: Throwable?) : Exception(errMsg, cause) {
    constructor(error: API_ERROR, cause: Throwable?) :
        this(error.code, SingletonHolder.APPLICATION.getString(error.errMsg), cause)
}
