/*
 * Adapter for InstanceBean rows, drawing each with a new OrderInstanceItem. It is constructed with
 * null initial data.
 */
package com.talbera.transaction.activity

import com.talbera.basic.bean.InstanceBean
import com.talbera.bizlibrary.adapter.BaseRvAdapter2
import com.talbera.transaction.adapter.OrderInstanceItem

/** The phones an order delivered. */
class OrderInstanceAdapter : BaseRvAdapter2<InstanceBean>(null) {
    override fun onCreateItem(viewType: Int) = OrderInstanceItem()
}
