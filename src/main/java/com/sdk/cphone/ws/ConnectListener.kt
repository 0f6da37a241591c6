/*
 * Receives the signalling connection's outcomes, retries and reconnects.
 */
package com.sdk.cphone.ws

interface ConnectListener {
    fun onConnectSuccess()

    fun connectFail(code: Int)

    fun connectTimeout()

    fun onRetryConnectSuccess()

    fun retryConnectFail()

    fun reconnect()
}
