// Stand-in for org.webrtc.audio of the native WebRTC library (see org/webrtc/WebRtc.kt): the audio
// device module and its callbacks, with the called members only; it plays and records nothing.
package org.webrtc.audio

import android.content.Context

interface AudioDeviceModule { fun release() }

class JavaAudioDeviceModule private constructor() : AudioDeviceModule {
    enum class AudioRecordStartErrorCode { AUDIO_RECORD_START_EXCEPTION, AUDIO_RECORD_START_STATE_MISMATCH }
    enum class AudioTrackStartErrorCode { AUDIO_TRACK_START_EXCEPTION, AUDIO_TRACK_START_STATE_MISMATCH }
    interface AudioRecordErrorCallback {
        fun onWebRtcAudioRecordInitError(errorMessage: String)
        fun onWebRtcAudioRecordStartError(errorCode: AudioRecordStartErrorCode, errorMessage: String)
        fun onWebRtcAudioRecordError(errorMessage: String)
    }
    interface AudioTrackErrorCallback {
        fun onWebRtcAudioTrackInitError(errorMessage: String)
        fun onWebRtcAudioTrackStartError(errorCode: AudioTrackStartErrorCode, errorMessage: String)
        fun onWebRtcAudioTrackError(errorMessage: String)
    }
    interface AudioRecordStateCallback {
        fun onWebRtcAudioRecordStart()
        fun onWebRtcAudioRecordStop()
    }
    interface AudioTrackStateCallback {
        fun onWebRtcAudioTrackStart()
        fun onWebRtcAudioTrackStop()
    }
    /**
     * The callbacks set are ignored and never called, and release does nothing, unlike the
     * library's module, which records and plays audio and reports to them.
     */
    class Builder {
        fun setAudioRecordErrorCallback(callback: AudioRecordErrorCallback) = this
        fun setAudioTrackErrorCallback(callback: AudioTrackErrorCallback) = this
        fun setAudioRecordStateCallback(callback: AudioRecordStateCallback) = this
        fun setAudioTrackStateCallback(callback: AudioTrackStateCallback) = this
        fun createAudioDeviceModule(): AudioDeviceModule = JavaAudioDeviceModule()
    }
    override fun release() {}
    companion object {
        @JvmStatic fun builder(context: Context?) = Builder()
    }
}
