package com.talbera.basic.bean

/** Session issued at login and at token refresh. loginTime is in milliseconds. */
data class LoginBean(
    val userId: String = "",
    val token: String = "",
    val refreshToken: String = "",
    val loginTime: Long = 0,
    val loginType: String = ""
)
