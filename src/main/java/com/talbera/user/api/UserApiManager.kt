/*
 * Holds the shared UserApiInterface service and builds it again whenever ObservableChangHost
 * reports a host change; the registration runs once, on first access to this object.
 */
package com.talbera.user.api

import com.talbera.basic.data.network.HttpManager
import com.talbera.basic.data.network.ObservableChangHost
import com.talbera.basic.data.network.Observer

/**
 * The UserApiInterface service, made anew when the API host changes.
 */
object UserApiManager : Observer {
    @JvmStatic
    var api: UserApiInterface = HttpManager.create(UserApiInterface::class.java)
        private set

    init {
        ObservableChangHost.registerObserver(this)
    }

    override fun update(host: String) {
        api = HttpManager.create(UserApiInterface::class.java)
    }
}
