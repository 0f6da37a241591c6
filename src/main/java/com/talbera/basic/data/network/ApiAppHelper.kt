/*
 * Holds the Application and debug flag set by init; reading application before init throws,
 * because app is lateinit.
 */
package com.talbera.basic.data.network

import android.app.Application

/**
 * 保存全局 Application 与 debug 标记，供数据层使用。
 */
object ApiAppHelper {
    private lateinit var app: Application
    val application : Application
        get() {
            return app
        }

    fun init(application: Application, isDebug: Boolean) {
        this.app = application
        this.isDebug = isDebug
    }
    var isDebug: Boolean = false
        private set
}
