package com.talbera.basic.data.network

/** Told by [ObservableChangHost] when the base URL changes. */
interface Observer {
    fun update(host: String)
}
