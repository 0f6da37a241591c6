/*
 * Builds the user module's view models, giving each one newly created data sources, behind a
 * saved-state factory. create checks the requested class against six models in order and returns
 * the first match cast to T. It accepts the SavedStateHandle but passes it to none of them, and an
 * unlisted class throws IllegalArgumentException with the class name.
 */
package com.talbera.user.viewmodel

import android.os.Bundle
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.savedstate.SavedStateRegistryOwner
import com.talbera.basic.datasource.MessageDataSource
import com.talbera.user.datasource.LoginDataSource
import com.talbera.user.datasource.PasswordDataSource
import com.talbera.user.datasource.PersonalDataSourceImpl
import com.talbera.user.datasource.SetAccountDataSource
import com.talbera.user.datasource.WriteOffDataSource

@Suppress("UNCHECKED_CAST")
class UserViewModelFactory(
    owner: SavedStateRegistryOwner,
    defaultArgs: Bundle? = null
) : AbstractSavedStateViewModelFactory(owner, defaultArgs) {
    override fun <T : ViewModel> create(key: String, modelClass: Class<T>, handle: SavedStateHandle): T {
        return when {
            // isAssignableFrom holds when the built class is modelClass or a subclass of it.
            // Branches are therefore tried top-down, and asking for ViewModel itself yields a
            // LoginViewModel; this is also why the cast to T succeeds.
            modelClass.isAssignableFrom(LoginViewModel::class.java) -> LoginViewModel(LoginDataSource()) as T
            modelClass.isAssignableFrom(PasswordModel::class.java) -> PasswordModel(PasswordDataSource(), LoginDataSource()) as T
            modelClass.isAssignableFrom(PersonalModel::class.java) -> PersonalModel(PersonalDataSourceImpl()) as T
            modelClass.isAssignableFrom(SetAccountModel::class.java) -> SetAccountModel(SetAccountDataSource(), LoginDataSource()) as T
            modelClass.isAssignableFrom(WriteOffModel::class.java) -> WriteOffModel(WriteOffDataSource(), LoginDataSource()) as T
            modelClass.isAssignableFrom(MeModel::class.java) -> MeModel(PersonalDataSourceImpl(), MessageDataSource(), LoginDataSource()) as T
            else -> throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
        }
    }
}
