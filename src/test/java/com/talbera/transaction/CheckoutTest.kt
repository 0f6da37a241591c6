package com.talbera.transaction

import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import com.talbera.app.helper.AppInitor
import com.talbera.basic.AppHostUtil
import com.talbera.basic.bean.InstanceBean
import com.talbera.basic.bean.LoginBean
import com.talbera.basic.global.GlobalJumpUtil
import com.talbera.basic.utils.UserInfoOperationUtil
import com.talbera.libutil.commonutil.MMKVUtil
import com.talbera.transaction.activity.ProductActivity
import com.talbera.transaction.fragment.ProductFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import standin.CloudApiStandIn
import standin.shop
import java.time.Duration

/** The checkout against the stand-in's shop: Standard phone's 30 days SKU is ¥29.90, at most 20 an order. */
@RunWith(RobolectricTestRunner::class)
class CheckoutTest {
    private val server = CloudApiStandIn()
    private val app = RuntimeEnvironment.getApplication()
    private var screen: ActivityController<ProductActivity>? = null

    @Before
    fun loggedIn() {
        MMKVUtil.getAllKeys()?.forEach { MMKVUtil.removeKey(it) }
        AppInitor.initAppSynchronously(app)
        AppHostUtil.setManualHost(4, server.start())
        val session = server.login(10001)
        UserInfoOperationUtil.saveUserInfo(LoginBean("${session.userId}", session.token, session.refreshToken))
    }

    @After
    fun end() {
        screen?.destroy()
        server.shutdown()
    }

    private fun open(launch: () -> Unit): ProductFragment {
        launch()
        screen = Robolectric.buildActivity(ProductActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        idle()
        return screen!!.get().supportFragmentManager.fragments.filterIsInstance<ProductFragment>().single()
    }

    private fun idle() = repeat(30) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }

    @Test
    fun subscribeShowsServerPriceForQuantity() {
        val page = open { GlobalJumpUtil.launchPurchase(app, "sideMenu") }
        val binding = page.binding()
        assertEquals(3, binding.rvGoodsRecommend.adapter!!.itemCount)
        assertEquals(View.VISIBLE, binding.rlGoodsCount.visibility)
        assertEquals("¥29.90", binding.tvTotalPrice.text.toString())
        binding.ivGoodsAdd.performClick()
        idle()
        assertEquals("¥59.80", binding.tvTotalPrice.text.toString())
    }

    @Test
    fun quantityIsHeldToTheSkuLimit() {
        val binding = open { GlobalJumpUtil.launchPurchase(app, "sideMenu") }.binding()
        binding.etGoodsCount.setText("50")
        idle()
        assertEquals("20", binding.etGoodsCount.text.toString())
        assertEquals("You can Subscribe to at most 20", ShadowToast.getTextOfLatestToast())
        assertEquals("¥598.00", binding.tvTotalPrice.text.toString())
    }

    @Test
    fun payWaitsForTheAgreement() {
        val binding = open { GlobalJumpUtil.launchPurchase(app, "sideMenu") }.binding()
        binding.tvPay.performClick()
        assertEquals(app.getString(R.string.transaction_agreement_first), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun renewalPricesTheSelectedPhones() {
        val phones = listOf(InstanceBean(instanceId = 11), InstanceBean(instanceId = 12))
        val binding = open { GlobalJumpUtil.launchRenew(app, phones, "dev_list") }.binding()
        assertEquals(View.GONE, binding.rlGoodsCount.visibility)
        assertEquals("¥59.80", binding.tvTotalPrice.text.toString())
    }

    @Test
    fun alipayMissingPlacesNoOrder() {
        val binding = open { GlobalJumpUtil.launchPurchase(app, "sideMenu") }.binding()
        binding.cbAgreement.isChecked = true
        binding.tvPay.performClick()
        idle()
        assertEquals("Alipay is not installed", ShadowToast.getTextOfLatestToast())
        assertTrue(server.shop.orders.isEmpty())
    }

    @Test
    fun unpaidWechatOrderStaysUnpaidAndShowsFailure() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })
        val binding = open { GlobalJumpUtil.launchPurchase(app, "sideMenu") }.binding()
        binding.rvPayMode.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        server.shop.spus[0] = server.shop.spus[0].let { spu -> spu.copy(skuList = spu.skuList.map { it.copy(salePrice = it.salePrice + 100) }) }
        binding.cbAgreement.isChecked = true
        binding.tvPay.performClick()
        idle()
        val order = server.shop.orders.single()
        assertEquals("wx_app" to 3090L, order.payChannelCode to order.payPrice)
        assertFalse(order.paid)
        assertTrue(ShadowToast.showedToast(app.getString(R.string.transaction_payment_amount_changed)))
        assertEquals("Payment failed", ShadowToast.getTextOfLatestToast())
        assertFalse(screen!!.get().isFinishing)
    }
}
