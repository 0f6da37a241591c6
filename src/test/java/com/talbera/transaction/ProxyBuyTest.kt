/*
 * Buys and renews proxy IPs through the subscription and filter screens, then checks the checkout
 * total and the unpaid order that the server's shop records. types() logs in and sets the two
 * proxy types that the subscription screen lists. Each case installs a package named
 * com.tencent.mm and picks pay mode 1 before paying.
 */
package com.talbera.transaction

import android.content.pm.PackageInfo
import androidx.recyclerview.widget.RecyclerView
import com.talbera.app.AppTestBase
import com.talbera.basic.bean.ConfigBean
import com.talbera.basic.global.GlobalData
import com.talbera.basic.global.GlobalJumpUtil
import com.talbera.transaction.fragment.ProductFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import standin.shop

/** Buying and renewing proxy IPs against the stand-in: Premium line (spu 31) is ¥15.00 an IP for 30 days. */
class ProxyBuyTest : AppTestBase() {
    @Before
    fun types() {
        logIn()
        GlobalData.configProxyTypeList = listOf(ConfigBean("Static residential", "1"), ConfigBean("Datacenter", "3"))
    }

    /**
     * Clicks the bound row at the position; the !! fails if that row has no view holder.
     */
    private fun RecyclerView.click(position: Int) = findViewHolderForAdapterPosition(position)!!.itemView.performClick()

    @Test
    fun buyingProxiesPlacesAnUnpaidOrder() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })
        val screen = open { GlobalJumpUtil.launchSubscriptionIp(it) }
        val rvSpu = screen.findViewById<RecyclerView>(R.id.rv_spu)
        assertEquals(2, rvSpu.adapter!!.itemCount)
        screen.findViewById<RecyclerView>(R.id.rv_type).click(1)
        screen.findViewById<android.view.View>(R.id.tv_next).performClick()
        val binding = follow(screen).supportFragmentManager.fragments.filterIsInstance<ProductFragment>().single().binding()
        assertEquals("¥15.00", binding.tvTotalPrice.text.toString())
        // Adding one takes the quantity to 2, so the order charges 2 × ¥15.00 = 3000 fen.
        binding.ivGoodsAdd.performClick()
        binding.rvPayMode.click(1)
        binding.cbAgreement.isChecked = true
        binding.tvPay.performClick()
        idle()
        val order = server.shop.orders.single()
        assertEquals(Triple(311L, 2, 3000L), Triple(order.skuId, order.quantity, order.payPrice))
        assertFalse(order.paid)
        assertEquals("Payment failed", toast())
    }

    @Test
    fun renewingTheFilteredProxiesPricesThemAndPlacesAnUnpaidOrder() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })
        val screen = open { GlobalJumpUtil.launchFiltrateIp(it) }
        val list = screen.findViewById<RecyclerView>(R.id.rv_list)
        assertEquals(2, list.adapter!!.itemCount)
        // Select-all takes both listed IPs, so the renewal is priced at 2 × ¥15.00 = ¥30.00.
        screen.findViewById<android.view.View>(R.id.rl_select_all).performClick()
        screen.findViewById<android.view.View>(R.id.tv_submit).performClick()
        val binding = follow(screen).supportFragmentManager.fragments.filterIsInstance<ProductFragment>().single().binding()
        assertEquals("¥30.00", binding.tvTotalPrice.text.toString())
        binding.rvPayMode.click(1)
        binding.cbAgreement.isChecked = true
        binding.tvPay.performClick()
        idle()
        val order = server.shop.orders.single()
        assertEquals(Triple("renewal", 2, 2), Triple(order.bizType, order.quantity, order.proxyIpIds.size))
        assertFalse(order.paid)
    }
}
