package com.talbera.device.bean

/** The failures of a proxy IP task (getProxyTaskDetail). */
class ProxyTaskFailBean
