/*
 * Five picture-quality levels, each with a number. valueOf maps a number back to its level and
 * throws NoSuchElementException when none matches, for example 6.
 */
package com.sdk.cphone.coresdk.enums

enum class ResolutionLevel(val level: Int) {
    QUALITY_HIGH_DEFINITION(1),    //高清画质
    QUALITY_STANDARD_DEFINITION(2),    //标清画质
    QUALITY_FLUENCY(3),    //流畅画质
    QUALITY_TOP_SPEED(4),    //极速画质
    QUALITY_FAST(5);    //快速画质

    companion object {
        fun valueOf(level: Int): ResolutionLevel {
            return values().first { it.level == level }
        }
    }
}
