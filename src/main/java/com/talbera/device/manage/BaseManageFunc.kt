/*
 * Holds the listener shared by single-instance management actions. Each subclass runs its instance
 * through filterInstance, then does its work in handleInstance using the lazily resolved fragment
 * Context.
 */
package com.talbera.device.manage

import android.content.Context
import com.talbera.basic.bean.InstanceBean
import com.talbera.device.listener.PadManageListener

abstract class BaseManageFunc(private val listener: PadManageListener) {

    /**
     * Read once from the listener's device fragment on first use and kept afterwards; throws if
     * the fragment has no context at that moment.
     */
    private val contextLazy by lazy { listener.getDeviceFragment().context ?: error("Fragment context is null - make sure fragment is attached") }

    /**
     * 由监听器判断当前是否允许执行功能。
     */
    private fun isListenerEnabled(): Boolean {
        return listener.hasPads()
    }

    /**
     * 获取绑定到 Fragment 的 Context，调用处应确保在 Fragment 已附加时执行。
     */
    protected fun getContext2(): Context {
        return contextLazy
    }

    /**
     * 提供给子类的监听器引用。
     */
    protected fun getListener(): PadManageListener {
        return listener
    }

    /**
     * Returns the same instance only when it is non-null and listener.hasPads() is true, otherwise
     * null, so subclasses stop with ?: return.
     */
    protected fun filterInstance(instance: InstanceBean?): InstanceBean? {
        if (instance == null || !isListenerEnabled()) {
            return null
        }
        return instance
    }

    /**
     * 统一入口，由子类处理具体逻辑。
     */
    abstract fun handleInstance(instance: InstanceBean?)
}
