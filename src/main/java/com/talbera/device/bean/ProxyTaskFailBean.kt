package com.talbera.device.bean

/** The failures of a proxy IP task (getProxyTaskDetail). */
data class ProxyTaskFailBean(val failList: List<IFailReason>? = null)
