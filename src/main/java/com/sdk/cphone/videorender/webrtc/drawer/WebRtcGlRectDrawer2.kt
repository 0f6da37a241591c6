/*
 * Declares BaseGenericDrawer2 under this name without adding any members.
 */
package com.sdk.cphone.videorender.webrtc.drawer

class WebRtcGlRectDrawer2 : BaseGenericDrawer2()
