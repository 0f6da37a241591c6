/*
 * Named keys, each carrying an integer value. valueOf returns the constant with that value and
 * throws NoSuchElementException for unknown values.
 */
package com.sdk.cphone.coresdk.enums

enum class ScanCode(val key: Int) {
    HOME(172),
    BACK(158),
    RECENT(139),
    SUB_VOLUME(114),
    ADD_VOLUME(115),
    ABS_VOLUME(113),
    ENTER(28),
    BACKSPACE(14);

    companion object {
        fun valueOf(key: Int): ScanCode {
            return values().first { it.key == key }
        }
    }
}
