/*
 * YUV pixel layouts, each paired with the integer code given below.
 */
package com.sdk.cphone.coresdk.enums

enum class YuvType(val code: Int) {
    NV12(0),
    I420(4),
    NV21(5),
    NV12_AND(7);
}
