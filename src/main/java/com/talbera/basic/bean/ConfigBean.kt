package com.talbera.basic.bean

/** One entry of a system dictionary (e.g. rms_os_version): the text shown and the value sent. */
data class ConfigBean(
    val label: String = "",
    val value: String = ""
)
