/*
 * Maps a requested ViewModel class to a new SplashModel or MainModel. The SavedStateHandle is
 * received, but neither model is given it.
 */
package com.talbera.app.viewmodel

import android.os.Bundle
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.savedstate.SavedStateRegistryOwner

@Suppress("UNCHECKED_CAST")
class AppViewModelFactory(
    owner: SavedStateRegistryOwner,
    defaultArgs: Bundle? = null
) : AbstractSavedStateViewModelFactory(owner, defaultArgs) {
    override fun <T : ViewModel> create(key: String, modelClass: Class<T>, handle: SavedStateHandle): T {
        return when {
            // isAssignableFrom also matches a requested supertype, so asking for plain ViewModel
            // returns a SplashModel.
            modelClass.isAssignableFrom(SplashModel::class.java) -> SplashModel() as T
            modelClass.isAssignableFrom(MainModel::class.java) -> MainModel() as T
            else -> throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
        }
    }
}
