/*
 * Keeps one process-wide map from string keys to BusFlow channels, reached through get(); callers
 * look up or lazily create a channel per key, and removeKey drops entries so the next lookup
 * builds a fresh one.
 */
package com.talbera.bizlibrary.utils

import java.util.concurrent.ConcurrentHashMap

import kotlin.jvm.JvmStatic

class LiveDataBus {

    private val bus: ConcurrentHashMap<String, BusFlow<*>> = ConcurrentHashMap()

    private object SingletonHolder {
        val DEFAULT_BUS = LiveDataBus()
    }

    fun registerWith(key: String): BusFlow<Any?>? {
        val obj = bus[key]
        if (obj != null) {
            // An entry that reports active observers yields null, so a second registrant on a busy
            // key gets nothing back.
            return if (obj.hasActiveObservers()) null else obj as BusFlow<Any?>
        }
        val liveData: BusFlow<Any?> = BusFlow(false)
        // putIfAbsent returns the entry another thread stored first, which is then checked the
        // same way as an existing entry.
        val existing = bus.putIfAbsent(key, liveData) ?: return liveData
        return if (existing.hasActiveObservers()) null else existing as BusFlow<Any?>
    }

    fun removeKey(vararg keys: String) {
        keys.forEach {
            bus.remove(it)
        }
    }

    fun with(key: String): BusFlow<Any?> {
        // The flag given to BusFlow is fixed by whichever of with or withStick creates the key
        // first; a later withStick on that key returns the non-sticky channel.
        return bus.computeIfAbsent(key) { BusFlow<Any?>(false) } as BusFlow<Any?>
    }

    fun withStick(key: String): BusFlow<Any?> {
        return bus.computeIfAbsent(key) { BusFlow<Any?>(true) } as BusFlow<Any?>
    }

    companion object {
        @JvmStatic
        fun get(): LiveDataBus {
            return SingletonHolder.DEFAULT_BUS
        }
    }
}
