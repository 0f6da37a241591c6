/*
 * Walks the order list, an order's detail, and the phone and proxy lists that order delivered,
 * checking row counts, filters, search, clipboard copies and empty or error tips. rows() and
 * text() read the current rv_list count and a TextView's text, and eventually polls them as loads
 * finish. One test replaces the server's detail route so that it returns an order with no items.
 */
package com.talbera.transaction

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.talbera.app.AppTestBase
import com.talbera.basic.global.GlobalJumpUtil
import com.umocloudcn.cphone.R
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.orders

/** The order list, an order's detail and what it delivered, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class OrdersTest : AppTestBase() {
    @Before
    fun loggedIn() {
        logIn()
    }

    private fun Activity.rows() = findViewById<RecyclerView>(R.id.rv_list).adapter!!.itemCount
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Reads the first item of the primary clip; the !! fails if nothing has been copied yet.
     */
    private fun clip() = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    @Test
    fun orderListPagesFiltersAndSearches() {
        val list = open(GlobalJumpUtil::launchOrderList)
        // The first page holds 20 orders, and loading more brings the rest, 24 in all.
        eventually(20) { list.rows() }
        list.findViewById<SmartRefreshLayout>(R.id.refresh_layout).autoLoadMore()
        eventually(24) { list.rows() }
        list.findViewById<View>(R.id.tv_filtrate).performClick()
        idle()
        val dialog = list.supportFragmentManager.findFragmentByTag("OrderFiltrateDialog")!!.requireView()
        // Choosing renewal in the filter dialog and confirming narrows the list to 4 orders.
        dialog.findViewById<View>(R.id.tv_renew).performClick()
        dialog.findViewById<View>(R.id.tv_confirm).performClick()
        eventually(4) { list.rows() }
        list.findViewById<View>(R.id.iv_search).performClick()
        // Setting the search text alone starts the search, and Residential matches no order.
        list.findViewById<TextView>(R.id.et_search_text).text = "Residential"
        eventually("No matching orders") { list.text(R.id.tv_status_tips) }
    }

    @Test
    fun orderDetailCopiesAndShowsWhatItDelivered() {
        val detail = open { GlobalJumpUtil.launchOrderDetail(it, 7002) }
        eventually("NO00000000007002") { detail.text(R.id.tv_order_code) }
        // Detail 7002 shows a 3/4 count, while the phone list opened from it holds 3 rows.
        assertEquals("3/4", detail.text(R.id.tv_count))
        detail.findViewById<View>(R.id.ll_order_copy).performClick()
        assertEquals("NO00000000007002", clip())
        detail.findViewById<View>(R.id.ll_instance_check).performClick()
        val phones = follow(detail)
        eventually(3) { phones.rows() }
        phones.findViewById<View>(R.id.tv_copy).performClick()
        // The copy button joins the order's instance codes with commas, in the server's order.
        assertEquals(server.orders.orders.single { it.orderId == 7002L }.phones.joinToString(",") { it.instanceCode }, clip())

        val proxyOrder = open { GlobalJumpUtil.launchOrderDetail(it, 7006) }
        // The proxy entry is shown only once the detail has loaded, so the test idles until it is
        // visible before clicking.
        idleUntil { proxyOrder.findViewById<View>(R.id.ll_proxy_check).isShown }
        proxyOrder.findViewById<View>(R.id.ll_proxy_check).performClick()
        val proxies = follow(proxyOrder)
        eventually(2) { proxies.rows() }
    }

    @Test
    fun anOrderWithoutItemsShowsItsEmptyTips() {
        // The replaced route answers every detail request with no items, which the detail shows as
        // 0/0.
        server.routes["/saas-api/cloud-client/trade/order/detail"] = { server.ok(mapOf("orderNo" to "NO00000000007002", "items" to emptyList<Any>())) }
        val detail = open { GlobalJumpUtil.launchOrderDetail(it, 7002) }
        eventually("0/0") { detail.text(R.id.tv_count) }
        val phones = open { GlobalJumpUtil.launchOrderInstance(it, 7002) }
        eventually(app.getString(R.string.transaction_cloud_phone_empty)) { phones.text(R.id.tv_status_tips) }
        val proxies = open { GlobalJumpUtil.launchOrderProxy(it, 7006) }
        eventually(app.getString(R.string.basic_data_empty_proxy)) { proxies.text(R.id.tv_status_tips) }
    }

    @Test
    fun unknownOrderShowsTheServersMessage() {
        val detail = open { GlobalJumpUtil.launchOrderDetail(it, 1) }
        eventually("order not found") { detail.text(R.id.tv_status_tips) }
    }
}
