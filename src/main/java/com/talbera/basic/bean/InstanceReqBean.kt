package com.talbera.basic.bean

import java.io.Serializable

/**
 * What a list of cloud phones asks for: a keyword, a group (0 all), status flags set to 1 to keep
 * only phones in that state, and the order: sortType 1 name, 2 time; sortWay 1 ascending, 2
 * descending. proxyId keeps the phones bound to that proxy (0 any).
 */
data class InstanceReqBean(
    var keyword: String = "",
    var groupId: Long = 0L,
    var online: Int = 0,
    var offline: Int = 0,
    var maintain: Int = 0,
    var disable: Int = 0,
    var expiringSoon: Int = 0,
    var sortType: Int = 1,
    var sortWay: Int = 1,
    var proxyId: Long = 0L
) : Serializable {
    /** 1 to list shared phones too; spuIds keeps only phones of these products; upgrades 1 only upgradable ones. */
    var beShareShow = 0
    var spuIds: String? = null
    var upgrades = 0
    var currentPageNo = 1
}
