/*
 * Answers OrderItem's click callback by launching the order detail through GlobalJumpUtil from the
 * given activity, passing the row's orderId.
 */
package com.talbera.transaction.activity

import android.app.Activity
import com.talbera.basic.global.GlobalJumpUtil
import com.talbera.transaction.adapter.OrderItem
import com.talbera.transaction.bean.OrderListBean

/** A tapped order opens its detail. */
class OrderItemListener(private val activity: Activity) : OrderItem.ItemCallback {
    override fun onOrderClicked(bean: OrderListBean) = GlobalJumpUtil.launchOrderDetail(activity, bean.orderId)
}
