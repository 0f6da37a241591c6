package com.sdk.cphone.coresdk

import androidx.lifecycle.Lifecycle

/**
 * The host's side of a session, called on the main thread: onConnect for progress (500000-500004),
 * onFunction for requests and notices, onError for failures.
 */
interface CPhoneControlCallBack {
    fun getLifecycle(): Lifecycle

    fun onConnect(code: Int, message: String)

    fun onFunction(code: Int, message: String)

    fun onError(code: Int, message: String)
}
