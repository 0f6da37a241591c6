/*
 * Event bus over a shared flow in which each posted value is wrapped with an increasing version
 * number. Each observer delivers only versions newer than the last one it saw. Observers collect
 * only while their owner is at least STARTED. A sticky bus hands a new observer the most recent
 * value, while a non-sticky bus delivers only later values.
 */
package com.talbera.bizlibrary.utils

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.flowWithLifecycle
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicLong

/**
 * 事件总线（消息只产生一次，不会重复消费，且填充版本号，知道具体一次事件的分发），该总线可以定义为粘性事件总线
 */
class BusFlow<T>(private val sticky: Boolean) {
    private val flow = MutableSharedFlow<Envelope>(
        replay = 1,
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    private val version = AtomicLong(0L)

    fun hasActiveObservers(): Boolean {
        return flow.subscriptionCount.value > 0
    }

    fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        // Example: after three posts the version is 3; a sticky observer starts at 2, so the
        // replayed envelope 3 is delivered, while a non-sticky one starts at 3 and waits for 4.
        var lastVersion = AtomicLong(if (sticky) version.get() - 1 else version.get())
        owner.lifecycleScope.launch {
            flow
                .flowWithLifecycle(owner.lifecycle, Lifecycle.State.STARTED)
                .collect { envelope ->
                    if (envelope.version > lastVersion.get()) {
                        lastVersion.set(envelope.version)
                        observer.onChanged(envelope.value as T)
                    }
                }
        }
    }

    fun postValue(value: T?) {
        val env = Envelope(
            version = version.incrementAndGet(),
            value = value
        )
        // With DROP_OLDEST overflow, tryEmit does not fail; slow collectors lose the oldest
        // buffered envelopes instead.
        flow.tryEmit(env)
    }

    fun setValue(value: T?) {
        postValue(value)
    }

    private class Envelope(
        val version: Long,
        val value: Any?
    )
}
