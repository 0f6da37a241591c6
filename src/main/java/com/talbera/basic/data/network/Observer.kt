package com.talbera.basic.data.network

/**
 * Told the new base URL when the API host changes.
 */
interface Observer {
    fun update(host: String)
}
