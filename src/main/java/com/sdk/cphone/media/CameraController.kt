/*
 * Starts and stops a camera, and can be asked for an immediate sync frame.
 */
package com.sdk.cphone.media

import android.content.Context

/**
 * 相机控制器接口
 */
interface CameraController {

    /**
     * 请求立即输出一帧同步帧（I 帧）；默认不做任何处理。
     */
    fun requestSyncFrame() {}

    fun startCamera(context: Context)

    fun stopCamera()

}
