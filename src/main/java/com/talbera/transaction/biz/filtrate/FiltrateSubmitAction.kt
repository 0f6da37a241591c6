/*
 * Maps the renewal source and deal type to a submit action string and an all-product flag.
 * Redeem-code renewals take priority over the deal type.
 */
package com.talbera.transaction.biz.filtrate

object FiltrateSubmitAction {

    const val REDEEM_RENEWAL = "redeem_renewal"
    const val PAID_RENEWAL = "paid_renewal"
    const val UPGRADE = "upgrade"

    fun isRedeemCodeRenewal(from: String?): Boolean = from == "redeem_code"

    fun resolve(isRedeemCodeRenewal: Boolean, dealType: String): String = when {
        isRedeemCodeRenewal -> REDEEM_RENEWAL
        dealType == "renewal" -> PAID_RENEWAL
        else -> UPGRADE
    }

    /**
     * Returns 1 only for redeem-code renewals and 0 otherwise.
     */
    fun resolveAllProduct(isRedeemCodeRenewal: Boolean): Int =
        if (isRedeemCodeRenewal) 1 else 0
}
