/*
 * Holds the MsgApiInterface instance from HttpManager and, as a host-change observer registered at
 * first use, rebuilds it on each update.
 */
package com.talbera.message.api

import com.talbera.basic.data.network.HttpManager
import com.talbera.basic.data.network.ObservableChangHost
import com.talbera.basic.data.network.Observer

/**
 * The MsgApiInterface service, made anew when the API host changes.
 */
object MsgApiManager : Observer {
    private var api: MsgApiInterface = HttpManager.create(MsgApiInterface::class.java)

    init {
        ObservableChangHost.registerObserver(this)
    }

    fun getApi(): MsgApiInterface = api

    override fun update(host: String) {
        // The host argument is unused. A caller that kept an older instance from getApi keeps the
        // old one, so callers should call getApi each time.
        api = HttpManager.create(MsgApiInterface::class.java)
    }
}
