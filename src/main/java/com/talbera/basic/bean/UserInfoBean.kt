package com.talbera.basic.bean

/** Profile of the logged-in user. hasPassword is 0 when no password has been set yet. */
data class UserInfoBean(
    val nickname: String = "",
    val phoneNumber: String = "",
    val mail: String = "",
    val acctNo: String = "",
    val profilePhoto: String = "",
    val memberCode: String = "",
    val hasPassword: Int = 0
)
