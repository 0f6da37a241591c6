package com.talbera.app.helper

import com.talbera.app.BuildConfig

/**
 * The build's identity as the app module sees it.
 */
object SaasBuildConfig {
    @JvmField
    val APPLICATION_ID: String = BuildConfig.APPLICATION_ID
}
