/*
 * Submits a payment request bean unchanged to the shared API's order placement call.
 */
package com.talbera.transaction.datasource

import com.talbera.transaction.api.TsnApiManager
import com.talbera.transaction.bean.PayRequestBean

class PayDataSourceImpl {

    suspend fun submitPay(
        payRequestBean: PayRequestBean
    ) = TsnApiManager.api.placeOrder(payRequestBean)
}
