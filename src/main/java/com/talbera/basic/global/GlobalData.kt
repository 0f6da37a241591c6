package com.talbera.basic.global

import com.talbera.basic.bean.ConfigBean
import com.talbera.basic.bean.InstanceBean
import com.talbera.basic.bean.UserInfoBean

/**
 * In-memory state the screens share while the app runs.
 */
object GlobalData {
    var userInfo: UserInfoBean? = null

    /** Set when the logged-in account changes; the main screen then checks the version again. */
    var isToggleLogin = false
    var needRefreshDevice = false
    var customerBadge = ""
    var pushToken = ""

    /** System config (GET_CONFIG_SYSTEM) by key, e.g. "trade_sku_max_limit_per_order". */
    var systemConfigMap: MutableMap<String, String> = HashMap()
    var configOsList: List<ConfigBean> = emptyList()
    var configProxyTypeList: List<ConfigBean> = emptyList()
    var configProtocolList: List<ConfigBean> = emptyList()

    /** 1 while the order list is filtered, 0 otherwise. */
    var filtrateState = 0

    /** The phones chosen on one screen for the next one, which takes them and clears this. */
    var selectInstanceList: MutableList<InstanceBean> = ArrayList()
}
