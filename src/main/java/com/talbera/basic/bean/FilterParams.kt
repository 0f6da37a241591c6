package com.talbera.basic.bean

/** Filter choices of the list screens; 0 means no filter. */
object FilterParams {
    /** spuType: 1 cloud phone, 2 proxy IP; orderType: 1 subscription, 2 renewal. */
    data class OrderParams(val spuType: Int, val orderType: Int) {
        fun hasFilter() = spuType != 0 || orderType != 0
    }

    fun forOrder(spuType: Int = 0, orderType: Int = 0) = OrderParams(spuType, orderType)
}
