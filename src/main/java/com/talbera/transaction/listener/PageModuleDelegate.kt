package com.talbera.transaction.listener

/** A part of the checkout page, set up with the page and released with it. */
interface PageModuleDelegate {
    fun init()
    fun release()
}
