package com.talbera.libutil.commonutil

import android.app.Application
import android.content.Context
import com.talbera.libutil.uiutil.ActivityStackMgr
import com.talbera.libutil.uiutil.widget.ToastHelper
import com.tencent.mmkv.MMKV

/**
 * The app's key-value storage: MMKV's default instance.
 */
object MMKVUtil {
    private var application: Application? = null

    /**
     * Initialises MMKV; the application calls it first thing in onCreate. The application is
     * also where the rest of libutil starts: ToastHelper's context and ActivityStackMgr's
     * activity stack. Calls for an application already set up only return the instance.
     */
    @JvmStatic
    @Synchronized
    fun getInstance(context: Context): MMKV {
        val app = context.applicationContext as Application
        if (app !== application) {
            application = app
            MMKV.initialize(app)
            ToastHelper.context = app
            app.registerActivityLifecycleCallbacks(ActivityStackMgr.getInstance())
        }
        return MMKV.defaultMMKV()
    }

    private val kv: MMKV
        get() = MMKV.defaultMMKV()

    /**
     * Stores a String, Int, Long, Boolean or set of Strings. A null value removes the key, as MMKV
     * does for a null String.
     */
    fun encode(key: String, value: Any?) {
        when (value) {
            null -> kv.removeValueForKey(key)
            is String -> kv.encode(key, value)
            is Int -> kv.encode(key, value)
            is Long -> kv.encode(key, value)
            is Boolean -> kv.encode(key, value)
            is Set<*> -> kv.encode(key, value.filterIsInstance<String>().toSet())
            else -> throw IllegalArgumentException("MMKVUtil can't store ${value.javaClass.name}")
        }
    }

    fun decodeString(key: String, defaultValue: String = ""): String {
        return kv.decodeString(key, defaultValue) ?: defaultValue
    }

    fun decodeBoolean(key: String, defaultValue: Boolean): Boolean = kv.decodeBool(key, defaultValue)

    fun decodeInt(key: String, defaultValue: Int): Int = kv.decodeInt(key, defaultValue)

    fun decodeLong(key: String, defaultValue: Long = 0L): Long = kv.decodeLong(key, defaultValue)

    /**
     * The stored set, or null when the key holds none.
     */
    @JvmStatic
    fun decodeStringSet(key: String): Set<String>? = kv.decodeStringSet(key)

    fun getAllKeys(): Array<String>? = kv.allKeys()

    fun removeKey(key: String) {
        kv.removeValueForKey(key)
    }
}
