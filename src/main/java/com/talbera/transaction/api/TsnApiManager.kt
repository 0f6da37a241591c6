/*
 * Keeps one TransactionApiInterface built by HttpManager and builds it again whenever
 * ObservableChangHost reports a host change. Callers should read api at each use, because a
 * reference kept earlier still points at the old service.
 */
package com.talbera.transaction.api

import com.talbera.basic.data.network.HttpManager
import com.talbera.basic.data.network.ObservableChangHost
import com.talbera.basic.data.network.Observer

/**
 * The TransactionApiInterface service, made anew when the API host changes.
 */
object TsnApiManager : Observer {
    var api: TransactionApiInterface = HttpManager.create(TransactionApiInterface::class.java)
        private set

    init {
        // Registration happens when the object is first used, in its initializer.
        ObservableChangHost.registerObserver(this)
    }

    override fun update(host: String) {
        // The new host is not passed on. The service is simply created again through HttpManager.
        api = HttpManager.create(TransactionApiInterface::class.java)
    }
}
