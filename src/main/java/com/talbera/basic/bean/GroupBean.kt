package com.talbera.basic.bean

/**
 * A group of the user's cloud phones, with how many of them match the list's filter. A picker keeps
 * the next page of the group's phones to load (childCurrent) and the group's place in its list.
 */
data class GroupBean(
    val groupId: Long = 0L,
    val groupName: String = "",
    val instanceCount: Int = 0
) {
    var childCurrent = 1
    var position = 0
}
