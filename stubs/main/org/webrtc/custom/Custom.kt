// Stand-in for org.webrtc.custom of the SDK's custom WebRTC build (see org/webrtc/WebRtc.kt): the
// decoder switch and the video source fed with frames the SDK decodes from the WebSocket; the
// frames written are dropped.
package org.webrtc.custom

import android.content.Context
import org.webrtc.CapturerObserver
import org.webrtc.JavaI420Buffer
import org.webrtc.SurfaceTextureHelper

object Config {
    @JvmField var useHardwareDecoder = true
}

class WsVideoDataChannel {
    fun write(buffer: JavaI420Buffer) {}
}

class ByteVideoCapturer(channel: WsVideoDataChannel) {
    fun initialize(helper: SurfaceTextureHelper?, context: Context, observer: CapturerObserver?) {}
    fun startCapture(width: Int, height: Int, fps: Int) {}
}
