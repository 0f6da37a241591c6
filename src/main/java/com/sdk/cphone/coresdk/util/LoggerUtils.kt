package com.sdk.cphone.coresdk.util

import com.tencent.mars.xlog.Log

/**
 * 日志工具类：用于统一管理和输出应用内的各种级别日志。
 */
object LoggerUtils {
    /**
     * 输出 Debug 级别的日志。
     *
     * @param tag    日志标签
     * @param extra  日志前缀
     * @param msg    日志内容
     */
    fun d(tag: String?, extra: String?, msg: String) {
        Log.d(tag, extra, msg)
    }

    /**
     * 输出 Error 级别的日志。
     *
     * @param tag    日志标签
     * @param extra  日志前缀
     * @param msg    错误信息
     */
    fun e(tag: String?, extra: String?, msg: String) {
        Log.e(tag, extra, msg)
    }

    /**
     * 输出 Info 级别的日志。
     *
     * @param tag    日志标签
     * @param extra  日志前缀
     * @param msg    日志内容
     */
    fun i(tag: String?, extra: String?, msg: String) {
        Log.i(tag, extra, msg)
    }

    /**
     * 输出 Trace 级别的日志（用于输出异常堆栈）。
     *
     * @param tag    日志标签
     * @param extra  日志前缀
     * @param tr     异常对象
     */
    fun trace(tag: String?, extra: String?, tr: Throwable) {
        Log.v(tag, extra, tr)
    }

    /**
     * 输出 Verbose 级别的日志。
     *
     * @param tag    日志标签
     * @param extra  日志前缀
     * @param msg    日志内容
     */
    fun v(tag: String?, extra: String?, msg: String) {
        Log.v(tag, extra, msg)
    }

    /**
     * 输出 Warn 级别的日志。
     *
     * @param tag    日志标签
     * @param extra  日志前缀
     * @param msg    日志内容
     */
    fun w(tag: String?, extra: String?, msg: String) {
        Log.w(tag, extra, msg)
    }
}
