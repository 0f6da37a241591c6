/*
 * Callbacks for how a payment ends, keyed by pay mode code.
 */
package com.talbera.transaction.listener

interface PaymentListener {
    fun onPaySuccess(payModeCode: String)
    fun onPayError(payModeCode: String, message: String, logStr: String)
}
