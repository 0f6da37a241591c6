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
    /** Set after a proxy is added or edited; the proxy list reloads when it shows again. */
    var needRefreshProxy = false
    var customerBadge = ""
    var pushToken = ""

    /** System config (GET_CONFIG_SYSTEM) by key, e.g. "trade_sku_max_limit_per_order". */
    var systemConfigMap: MutableMap<String, String> = HashMap()
    @JvmField var configOsList: List<ConfigBean> = emptyList()
    var configProxyTypeList: List<ConfigBean> = emptyList()
    var configProtocolList: List<ConfigBean> = emptyList()

    /** The device tab's filter: status code (0 any, 1 online, 3 expiring, -1 offline, -2 maintenance, -4 banned), keyword, group (0 all). */
    var filtrateState = 0
    var filterKeyword = ""
    var filterGroupId = 0L
    /** Whether the device tab's previews may load (off while another tab or screen is shown). */
    var screenshotsOnOff = true
    var isUserHaveDevice = false
    /** 1 while the user may claim a free trial cloud phone. */
    var trialQualification = 0
    /** The server's time (ts) of the last cloud phone list, in ms: expiry is measured against it. */
    var severTime = 0L
    /** The longest a share may run, in seconds (system config "rms_share_max_duration"); 0 for no cap. */
    val maxShareDuration get() = systemConfigMap["rms_share_max_duration"]?.toLongOrNull() ?: 0L
    /** Cloud phones whose expiry notice the user closed. */
    val noticeExpireCloseList = mutableListOf<Long>()
    /** Cloud phones handed to the next screen (player, renewal). */
    var selectInstanceList: MutableList<InstanceBean> = mutableListOf()

    /** The player's codec (AUTO, H264 or H265) and decoding (HARD or SOFT); the streaming-codec config isn't fetched, so these defaults hold. */
    fun getPlayerCodec() = "AUTO"
    fun getPlayerDecoding() = "HARD"

    /** The cloud phones' OS versions (config "rms_os_version"), as a list of the caller's own. */
    fun getConfigOsList() = configOsList.toMutableList()
}
