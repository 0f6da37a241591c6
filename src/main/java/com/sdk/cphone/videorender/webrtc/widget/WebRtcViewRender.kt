/*
 * SurfaceViewRenderer handles the frame first and the hook runs after, so DataSourceWebrtc only
 * hears of frames already handed to the renderer.
 */
package com.sdk.cphone.videorender.webrtc.widget

import android.content.Context
import android.util.AttributeSet
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoFrame

/** The stream's surface; tells onFrameRendered of each frame shown. */
open class WebRtcViewRender @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    SurfaceViewRenderer(context, attrs) {
    /**
     * A square view counts as portrait.
     */
    val isPortraitMode: Boolean
        get() = width <= height

    var onFrameRendered: (() -> Unit)? = null

    override fun onFrame(frame: VideoFrame) {
        super.onFrame(frame)
        onFrameRendered?.invoke()
    }
}
