package com.talbera.device.biz.player

/**
 * Every flag starts off, scale at 0 and hint empty, until set.
 */
class PlayerSessionUiFlags {
    var showToolbar = false
    var showLoading = false
    var showPlaceholder = false
    var showMenu = false
    var fullScreen = false
    var keepScreenOn = false
    var scale = 0f
    var hint = ""
    var showNetworkTip = false
    var muted = false
}
