package com.talbera.basic.bean

import com.talbera.basic.global.GlobalData
import java.io.Serializable

/**
 * A cloud phone of the user's list. The marks are 1 when set (banned, in maintenance, offline);
 * insShareStatus is 1 when shared by me and 2 when shared to me;
 * insShareCodeStatus 1 when shared by a code; tagName is the name the user gave it; proxyIpId 0 means no proxy; expTime
 * is in ms of the server's clock (GlobalData.severTime).
 */
data class InstanceBean(
    var instanceId: Long = 0L,
    var instanceName: String = "",
    var tagName: String = "",
    var instanceCode: String = "",
    var groupId: Long = 0L,
    var region: String? = null,
    var spuIcon: String? = null,
    var disableMark: Int = 0,
    var maintainMark: Int = 0,
    var offlineMark: Int = 0,
    var disableReason: String? = null,
    var insShareStatus: Int = 0,
    var insShareCodeStatus: Int = 0,
    var proxyIpId: Long = 0L,
    var expTime: Long = 0L,
    var expReminderMark: Int = 0,
    var expReminder: String? = null,
    var osVersion: String? = null,
    var select: Boolean = false,
    var apkUploadUrl: String? = null
) : Serializable {
    val leftTimeSeconds get() = (expTime - GlobalData.severTime) / 1000
}
