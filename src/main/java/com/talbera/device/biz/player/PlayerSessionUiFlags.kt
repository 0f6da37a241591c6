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

    /** The screen rotation the player lays out for: 0, 90, 180 or 270. */
    var orientation = 0f
    /** An error came while the player was in the background; it is shown on return. */
    var isBackgroundError = false
    /** The next successful play auth finishes a switch to another phone. */
    var isPendingInstanceSwitch = false
    var isNetworkChanged = false
    /** Reconnect when the screen comes back (after the background countdown stopped play). */
    var needsReconnect = false
        private set
    private var abnormalSession = false
    private var loading = false
    private var menuShowing = false
    private var restarting = false
    private var stopped = false
    private var playStarted = false
    private var networkName = ""

    /** No menu or line panel while connecting or restarting. */
    val isInteractionLocked get() = loading || restarting
    /** An abnormal (banned, maintained, offline) phone is not played. */
    val isPlayBlocked get() = abnormalSession

    fun isAbnormalSession() = abnormalSession
    /** The stream view stays hidden until the first frame. */
    fun isPlayViewHidden() = !playStarted
    fun isFloatViewHidden() = menuShowing
    fun defaultLineTitle() = networkName
    fun setAbnormalSession(abnormal: Boolean) { abnormalSession = abnormal }
    fun setCountdownFinished(finished: Boolean) { needsReconnect = finished }
    fun setReconnectOnResume(reconnect: Boolean) { needsReconnect = reconnect }
    fun setLoading(isLoading: Boolean) { loading = isLoading }
    fun setMenuShowing(showing: Boolean) { menuShowing = showing }
    fun setNetworkName(name: String) { networkName = name }
    fun setPlayStarted(started: Boolean) { playStarted = started }
    fun setRestarting(isRestarting: Boolean) { restarting = isRestarting }
    fun setStopped(isStopped: Boolean) { stopped = isStopped }
}
