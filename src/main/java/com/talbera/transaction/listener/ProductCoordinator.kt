/*
 * Lets checkout delegates ask the page to recompute the price.
 */
package com.talbera.transaction.listener

interface ProductCoordinator {
    fun calculatePrice()
}
