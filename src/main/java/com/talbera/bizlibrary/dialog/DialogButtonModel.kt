package com.talbera.bizlibrary.dialog

/**
 * Whether a CommonDialog shows one confirm button or confirm and cancel.
 */
enum class DialogButtonModel {
    SINGLE_BUTTON,
    DOUBLE_BUTTON
}
