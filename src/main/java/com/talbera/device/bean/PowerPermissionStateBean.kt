package com.talbera.device.bean

/** A control hand-over pushed by the stream server (permissionStatus): 1 another party asks for control, 3 this client lost it. */
class PowerPermissionStateBean(val status: Int = 0)
