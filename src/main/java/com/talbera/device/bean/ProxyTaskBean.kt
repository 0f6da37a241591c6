package com.talbera.device.bean

/** A proxy IP task (getProxyTaskPage). */
class ProxyTaskBean
