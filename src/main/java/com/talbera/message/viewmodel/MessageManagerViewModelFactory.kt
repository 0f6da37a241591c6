/*
 * Builds the message module's ViewModels through the saved-state factory contract, giving each
 * supported ViewModel type a newly created data source. The key and SavedStateHandle passed to
 * create are not forwarded to any of them.
 */
package com.talbera.message.viewmodel

import android.os.Bundle
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.savedstate.SavedStateRegistryOwner
import com.talbera.basic.datasource.MessageDataSource
import com.talbera.message.datasource.DiscoverDataSourceImpl
import com.talbera.message.datasource.OptPreInstallAppManageDataSource
import com.talbera.message.datasource.OptPreInstallGroupManageDataSource
import com.talbera.message.datasource.OptUploadManageDataSource

/********************
 * @FileName: com.talbera.message.viewmodel
 ********************/
@Suppress("UNCHECKED_CAST")
class MessageManagerViewModelFactory(
    owner: SavedStateRegistryOwner,
    defaultArgs: Bundle? = null
) : AbstractSavedStateViewModelFactory(owner, defaultArgs) {
    override fun <T : ViewModel> create(
        key: String,
        modelClass: Class<T>,
        handle: SavedStateHandle
    ): T {
        // Branches are tried top to bottom with isAssignableFrom, so the first listed class the
        // requested type accepts wins. A request for ViewModel itself would therefore get a
        // MessageListViewModel.
        return when {
            modelClass.isAssignableFrom(MessageListViewModel::class.java) -> {
                // The unchecked cast to T holds because the branch condition has confirmed that T
                // accepts this class.
                MessageListViewModel(
                    MessageDataSource()
                ) as T
            }

            modelClass.isAssignableFrom(DiscoverViewModel::class.java) -> {
                DiscoverViewModel(DiscoverDataSourceImpl()) as T
            }

            modelClass.isAssignableFrom(OptPreInstallGroupManageViewModel::class.java) -> {
                OptPreInstallGroupManageViewModel(OptPreInstallGroupManageDataSource()) as T
            }

            modelClass.isAssignableFrom(OptPreInstallAppManageViewModel::class.java) -> {
                OptPreInstallAppManageViewModel(OptPreInstallAppManageDataSource()) as T
            }

            // Any class not matched by this or an earlier branch ends in an
            // IllegalArgumentException that names the class.
            modelClass.isAssignableFrom(OptUploadManageViewModel::class.java) -> {
                OptUploadManageViewModel(OptUploadManageDataSource()) as T
            }

            else -> throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
        }
    }
}
