/*
 * The media kinds a stream message can carry, each with a numeric code.
 */
package com.sdk.cphone.coresdk.enums

enum class DataMediaType(val code: Int) {
    AAC(10),
    H264(11),
    H265(12),
    PICTURE(13);
}
