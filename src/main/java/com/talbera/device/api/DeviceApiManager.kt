/*
 * Holds the device API client. It is built when the object initialises and rebuilt on each host
 * change that ObservableChangHost reports. Reading api each time gets the current client; a stored
 * reference keeps the old one.
 */
package com.talbera.device.api

import com.talbera.basic.data.network.HttpManager
import com.talbera.basic.data.network.ObservableChangHost
import com.talbera.basic.data.network.Observer

/**
 * The DeviceApiInterface service, made anew when the API host changes.
 */
object DeviceApiManager : Observer {
    @JvmStatic
    var api: DeviceApiInterface = HttpManager.create(DeviceApiInterface::class.java)
        private set

    init {
        ObservableChangHost.registerObserver(this)
    }

    override fun update(host: String) {
        api = HttpManager.create(DeviceApiInterface::class.java)
    }
}
