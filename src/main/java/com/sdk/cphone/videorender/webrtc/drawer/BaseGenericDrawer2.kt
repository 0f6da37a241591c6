package com.sdk.cphone.videorender.webrtc.drawer

import org.webrtc.RendererCommon

/** A drawer that asks its surface, before drawing, whether the picture is in portrait. */
abstract class BaseGenericDrawer2 : RendererCommon.GlDrawer {
    protected var isPortrait: () -> Boolean = { true }

    fun setSurfaceCallback(callback: () -> Boolean) {
        isPortrait = callback
    }
}
