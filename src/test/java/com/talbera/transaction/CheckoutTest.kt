/*
 * Opens the checkout page, a ProductActivity holding one ProductFragment, for purchase, renewal
 * and upgrade launches. It checks shown totals, coupon and quantity rules, and the orders that the
 * server's shop records. checkout() runs a launch, builds a controller from the activity it
 * started, idles and returns the fragment. Prices show in yuan while orders store fen, so ¥24.90
 * is stored as 2490. Pay mode 1 is the wx_app channel, and a package named com.tencent.mm is
 * installed before it is chosen; paying with the default mode gives an Alipay-missing toast and no
 * order.
 */
package com.talbera.transaction

import android.content.pm.PackageInfo
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.talbera.app.AppTestBase
import com.talbera.basic.bean.InstanceBean
import com.talbera.basic.global.GlobalJumpUtil
import com.talbera.transaction.activity.CouponSelectActivity
import com.talbera.transaction.activity.ProductActivity
import com.talbera.transaction.fragment.ProductFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import standin.devices
import standin.shop

/** The checkout against the stand-in's shop: Standard phone's 30 days SKU is ¥29.90, at most 20 an order. */
@RunWith(RobolectricTestRunner::class)
class CheckoutTest : AppTestBase() {
    /**
     * Set by checkout() and read by tests that need the activity itself, such as for the coupon
     * picker's launch intent or isFinishing; it stays null until checkout() runs.
     */
    private var screen: ActivityController<ProductActivity>? = null

    @Before
    fun loggedIn() {
        logIn()
    }

    private fun checkout(launch: () -> Unit): ProductFragment {
        launch()
        screen = controller(ProductActivity::class.java, shadowOf(app).nextStartedActivity)
        idle(30)
        // single() fails unless exactly one ProductFragment is attached once idling ends.
        return screen!!.get().supportFragmentManager.fragments.filterIsInstance<ProductFragment>().single()
    }

    @Test
    fun subscribeShowsServerPriceForQuantity() {
        val page = checkout { GlobalJumpUtil.launchPurchase(app, "sideMenu") }
        val binding = page.binding()
        assertEquals(3, binding.rvGoodsRecommend.adapter!!.itemCount)
        assertEquals(View.VISIBLE, binding.rlGoodsCount.visibility)
        assertEquals("¥29.90", binding.tvTotalPrice.text.toString())
        // One tap on add takes the quantity from 1 to 2, so the total becomes 2 × ¥29.90 = ¥59.80;
        // the test idles before reading it.
        binding.ivGoodsAdd.performClick()
        idle(30)
        assertEquals("¥59.80", binding.tvTotalPrice.text.toString())
    }

    @Test
    fun choosingTheSecondProductLoadsItsSkusAndPrice() {
        val binding = checkout { GlobalJumpUtil.launchPurchase(app, "sideMenu") }.binding()
        // The product tab is found by its label text, and its parent view is clicked rather than
        // the label.
        ArrayList<View>().also { binding.productSelectHost.findViewsWithText(it, "Premium phone", View.FIND_VIEWS_WITH_TEXT) }
            .single().let { (it.parent as View).performClick() }
        idle(30)
        assertEquals(1, binding.rvGoodsRecommend.adapter!!.itemCount)
        // Polls until the Premium price replaces the Standard one, since the new SKUs arrive after
        // the tap.
        eventually("¥49.90") { binding.tvTotalPrice.text.toString() }
        // Binding an empty product list removes every tab, so no view carries the Premium label
        // afterwards.
        binding.productSelectHost.bindProducts(emptyList())
        idle()
        assertTrue(ArrayList<View>().also { binding.productSelectHost.findViewsWithText(it, "Premium phone", View.FIND_VIEWS_WITH_TEXT) }.isEmpty())
    }

    @Test
    fun chosenCouponLowersShownAndOrderPrice() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })
        val binding = checkout { GlobalJumpUtil.launchPurchase(app, "sideMenu") }.binding()
        binding.rlCoupon.performClick()
        // The coupon row starts the picker from the checkout activity, so the picker's intent is
        // read from screen's shadow.
        val picker = controller(CouponSelectActivity::class.java, shadowOf(screen!!.get()).nextStartedActivity).also { idle(30) }
        picker.get().findViewById<RecyclerView>(R.id.rv_list).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.rl_coupon_bar).performClick()
        picker.get().findViewById<View>(R.id.tv_confirm).performClick()
        // Closing the picker is what hands the chosen coupon back, as CouponSelectTest shows on
        // the select_coupon bus.
        picker.pause().stop().destroy()
        idle(30)
        // ¥29.90 less the ¥5.00 coupon gives ¥24.90, which the order later stores as 2490 fen.
        assertEquals("5 off  -¥5.00" to "¥24.90", binding.tvCoupon.text.toString() to binding.tvTotalPrice.text.toString())
        binding.rvPayMode.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        binding.cbAgreement.isChecked = true
        binding.tvPay.performClick()
        idle(30)
        assertEquals(2490L, server.shop.orders.single().payPrice)
    }

    /** Phone 01 runs Standard (¥29.90 a 30 days) with 30 days, less the test's time, left: Premium (¥49.90) costs the ¥20.00 difference, a fen less. */
    @Test
    fun upgradeChargesTheDifferenceForTheTimeLeft() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })
        val phone = server.devices.phones.first { it.name == "Phone 01" }
        val binding = checkout { GlobalJumpUtil.launchUpgrade(app, listOf(InstanceBean(instanceId = phone.instanceId)), "filtrate") }.binding()
        assertEquals(2, binding.rvGoodsRecommend.adapter!!.itemCount)
        assertEquals("¥19.99", binding.tvTotalPrice.text.toString())
        binding.rvPayMode.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        binding.cbAgreement.isChecked = true
        binding.tvPay.performClick()
        idle(30)
        assertEquals("upgrade" to 1999L, server.shop.orders.single().let { it.bizType to it.payPrice })
    }

    @Test
    fun quantityIsHeldToTheSkuLimit() {
        val binding = checkout { GlobalJumpUtil.launchPurchase(app, "sideMenu") }.binding()
        // Typing 50 is over the SKU limit of 20: the field is reset to 20 with a toast, and the
        // total becomes 20 × ¥29.90 = ¥598.00.
        binding.etGoodsCount.setText("50")
        idle(30)
        assertEquals("20", binding.etGoodsCount.text.toString())
        assertEquals("You can Subscribe to at most 20", ShadowToast.getTextOfLatestToast())
        assertEquals("¥598.00", binding.tvTotalPrice.text.toString())
    }

    @Test
    fun payWaitsForTheAgreement() {
        val binding = checkout { GlobalJumpUtil.launchPurchase(app, "sideMenu") }.binding()
        // cbAgreement is left unchecked, so paying only shows the agreement toast.
        binding.tvPay.performClick()
        assertEquals(app.getString(R.string.transaction_agreement_first), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun renewalPricesTheSelectedPhones() {
        val phones = listOf(InstanceBean(instanceId = 11), InstanceBean(instanceId = 12))
        val binding = checkout { GlobalJumpUtil.launchRenew(app, phones, "dev_list") }.binding()
        // Renewal hides the quantity row because the count is the number of phones: 2 × ¥29.90 =
        // ¥59.80.
        assertEquals(View.GONE, binding.rlGoodsCount.visibility)
        assertEquals("¥59.80", binding.tvTotalPrice.text.toString())
    }

    @Test
    fun alipayMissingPlacesNoOrder() {
        val binding = checkout { GlobalJumpUtil.launchPurchase(app, "sideMenu") }.binding()
        binding.cbAgreement.isChecked = true
        binding.tvPay.performClick()
        idle(30)
        assertEquals("Alipay is not installed", ShadowToast.getTextOfLatestToast())
        assertTrue(server.shop.orders.isEmpty())
    }

    @Test
    fun unpaidWechatOrderStaysUnpaidAndShowsFailure() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })
        val binding = checkout { GlobalJumpUtil.launchPurchase(app, "sideMenu") }.binding()
        binding.rvPayMode.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // Every SKU of the first product is raised by 100 fen after the page has loaded, so the
        // server charges ¥29.90 + ¥1.00 = 3090 fen, unlike the price on screen.
        server.shop.spus[0] = server.shop.spus[0].let { spu -> spu.copy(skuList = spu.skuList.map { it.copy(salePrice = it.salePrice + 100) }) }
        binding.cbAgreement.isChecked = true
        binding.tvPay.performClick()
        idle(30)
        val order = server.shop.orders.single()
        assertEquals("wx_app" to 3090L, order.payChannelCode to order.payPrice)
        assertFalse(order.paid)
        // The amount-changed toast must have been shown, and Payment failed must be the latest;
        // the order stays unpaid and the checkout stays open.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.transaction_payment_amount_changed)))
        assertEquals("Payment failed", ShadowToast.getTextOfLatestToast())
        assertFalse(screen!!.get().isFinishing)
    }
}
