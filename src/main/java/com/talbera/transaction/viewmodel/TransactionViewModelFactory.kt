/*
 * Builds the transaction view models for ViewModelProvider, each with newly created data sources.
 */
package com.talbera.transaction.viewmodel

import android.os.Bundle
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.savedstate.SavedStateRegistryOwner
import com.talbera.basic.datasource.InstanceDataSourceIml
import com.talbera.transaction.datasource.CouponDataSourceImpl
import com.talbera.transaction.datasource.OrderDataSourceImpl
import com.talbera.transaction.datasource.RedeemCodeDataSourceImpl
import com.talbera.transaction.datasource.TransactionDataSourceImpl

/**
 * Each cast to T is unchecked; the isAssignableFrom test in its branch is what ties the instance
 * to modelClass.
 */
@Suppress("UNCHECKED_CAST")
class TransactionViewModelFactory(
    owner: SavedStateRegistryOwner,
    defaultArgs: Bundle? = null
) : AbstractSavedStateViewModelFactory(owner, defaultArgs) {
    override fun <T : ViewModel> create(key: String, modelClass: Class<T>, handle: SavedStateHandle): T {
        // Branches are tried in order. isAssignableFrom also matches when modelClass is a
        // supertype of a model, so such a request gets the first model that fits. Any other class
        // throws IllegalArgumentException.
        return when {
            modelClass.isAssignableFrom(CouponSelectModel::class.java) -> CouponSelectModel(CouponDataSourceImpl()) as T
            // The only model here that is given two data sources.
            modelClass.isAssignableFrom(FiltrateProductModel::class.java) -> FiltrateProductModel(TransactionDataSourceImpl(), InstanceDataSourceIml()) as T
            modelClass.isAssignableFrom(FiltrateProxyModel::class.java) -> FiltrateProxyModel(TransactionDataSourceImpl()) as T
            modelClass.isAssignableFrom(OrderModel::class.java) -> OrderModel(OrderDataSourceImpl()) as T
            modelClass.isAssignableFrom(RedeemCodeUseModel::class.java) -> RedeemCodeUseModel(RedeemCodeDataSourceImpl()) as T
            modelClass.isAssignableFrom(RedeemCodeRecordViewModel::class.java) -> RedeemCodeRecordViewModel(RedeemCodeDataSourceImpl()) as T
            else -> throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
        }
    }
}
