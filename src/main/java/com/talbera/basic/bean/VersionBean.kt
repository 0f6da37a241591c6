package com.talbera.basic.bean

/**
 * The latest client release. An update applies when versionCode is above the installed one;
 * forceUpdate marks it mandatory. updateUrl is where the APK is downloaded from.
 */
data class VersionBean(
    val versionCode: Int = 0,
    val versionDesc: String? = null,
    val updateUrl: String = "",
    val forceUpdate: Boolean = false
)
