/*
 * The ways text can be sent, and only clipboard is defined.
 */
package com.sdk.cphone.coresdk.enums

enum class TextSendType {
    CLIPBOARD;
}
