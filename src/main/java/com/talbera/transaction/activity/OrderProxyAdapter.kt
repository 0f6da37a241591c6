/*
 * Adapter for ProxyIpBean rows, drawing each with a new OrderProxyItem. It is constructed with
 * null initial data.
 */
package com.talbera.transaction.activity

import com.talbera.basic.bean.ProxyIpBean
import com.talbera.bizlibrary.adapter.BaseRvAdapter2
import com.talbera.transaction.adapter.OrderProxyItem

/** The proxy addresses an order delivered. */
class OrderProxyAdapter : BaseRvAdapter2<ProxyIpBean>(null) {
    override fun onCreateItem(viewType: Int) = OrderProxyItem()
}
