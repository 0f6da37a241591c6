package com.talbera.basic.bean

/** A request's answer, or the message of the failure that kept it from coming. */
class DataResult<T>(private val value: T?, private val errorMsg: String?) {
    val isFailure: Boolean
        get() = errorMsg != null

    fun getErrorMsg(): String = errorMsg.orEmpty()

    fun getOrNull(): T? = value
}
