package com.talbera.basic.bean

/** A group of the user's cloud phones, with how many of them match the list's filter. */
data class GroupBean(
    val groupId: Long = 0L,
    val groupName: String = "",
    val instanceCount: Int = 0
)
