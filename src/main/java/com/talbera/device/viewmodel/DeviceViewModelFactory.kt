/*
 * Builds the device module's view models for a saved-state owner. create takes the first branch
 * whose listed class fits the requested type and builds it with no arguments;
 * InsFunctionSelectViewModel is the exception and gets a new InstanceDataSourceIml. Any other type
 * throws IllegalArgumentException.
 */
package com.talbera.device.viewmodel

import android.os.Bundle
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.savedstate.SavedStateRegistryOwner
import com.talbera.basic.datasource.InstanceDataSourceIml

/**
 * Each cast of a new model to T is unchecked; it holds because the branch only matches when the
 * requested class can hold the model built.
 */
@Suppress("UNCHECKED_CAST")
class DeviceViewModelFactory(
    owner: SavedStateRegistryOwner,
    defaultArgs: Bundle? = null
) : AbstractSavedStateViewModelFactory(owner, defaultArgs) {
    override fun <T : ViewModel> create(key: String, modelClass: Class<T>, handle: SavedStateHandle): T {
        // isAssignableFrom is true when modelClass is the listed class or one of its supertypes,
        // so branches are tried top to bottom and the first match wins; key and handle are not
        // passed to any model.
        return when {
            modelClass.isAssignableFrom(DeviceModel::class.java) -> DeviceModel() as T
            modelClass.isAssignableFrom(PlayerManagerViewModel::class.java) -> PlayerManagerViewModel() as T
            modelClass.isAssignableFrom(InsFunctionSelectViewModel::class.java) -> InsFunctionSelectViewModel(InstanceDataSourceIml()) as T
            modelClass.isAssignableFrom(SharingModel::class.java) -> SharingModel() as T
            modelClass.isAssignableFrom(ProxyIpViewModel::class.java) -> ProxyIpViewModel() as T
            modelClass.isAssignableFrom(SharingModel::class.java) -> SharingModel() as T
            modelClass.isAssignableFrom(TransferDeviceViewModel::class.java) -> TransferDeviceViewModel() as T
            modelClass.isAssignableFrom(InsFunctionSelectViewModel::class.java) -> InsFunctionSelectViewModel(InstanceDataSourceIml()) as T
            modelClass.isAssignableFrom(ProxyTaskViewModel::class.java) -> ProxyTaskViewModel() as T
            modelClass.isAssignableFrom(ProxyFunctionViewModel::class.java) -> ProxyFunctionViewModel() as T
            modelClass.isAssignableFrom(ProxyInsSelectViewModel::class.java) -> ProxyInsSelectViewModel() as T
            else -> throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
        }
    }
}
