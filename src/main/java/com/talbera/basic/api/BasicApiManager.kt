/*
 * Keeps the BasicApi service built by HttpManager, rebuilding it when ObservableChangHost reports
 * a host change.
 */
package com.talbera.basic.api

import com.talbera.basic.data.network.HttpManager
import com.talbera.basic.data.network.ObservableChangHost
import com.talbera.basic.data.network.Observer

/**
 * The BasicApi service, made anew when the API host changes.
 */
object BasicApiManager : Observer {
    @JvmStatic
    var api: BasicApi = HttpManager.create(BasicApi::class.java)
        private set

    init {
        // Runs on first use of the object, so host changes reported before then go unheard.
        ObservableChangHost.registerObserver(this)
    }

    override fun update(host: String) {
        api = HttpManager.create(BasicApi::class.java)
    }
}
