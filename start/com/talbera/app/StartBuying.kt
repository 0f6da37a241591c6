package com.talbera.app

import android.app.Activity
import android.content.pm.PackageInfo
import android.view.View
import android.widget.CheckBox
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import standin.shop

/**
 * Buying from the app's start against the API stand-in: the side menu's subscribe opens the
 * checkout (products, SKUs, quantity, the server's price, pay modes); a coupon is chosen in the picker, and paying by
 * WeChat places an order, the coupon's amount off, that the stand-in keeps unpaid while the app shows the failure; then
 * the second product, without a coupon, and its unpaid order. Pictures go to target/screens/buy-*.png.
 * Run: mvn -q test -Dtest=StartBuying -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi") // the 1080 x 1920 of the pictures
class StartBuying : Walk("buy", 1500) {
    private fun next(from: Activity, name: String) = start(shadowOf(from).nextStartedActivity).also { idle(); screen(it, name) }

    /** Each walk's buyer: signed in on an earlier run, with WeChat installed. */
    @Before
    fun buyer() {
        signIn()
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })
    }

    @Test
    fun subscribeAndPay() {
        val main = main(launch()).also { idle(); screen(it, "main") }
        sideMenu(main)
        main.findViewById<View>(R.id.iv_item_side_pay).performClick()
        val checkout = next(main, "checkout")
        checkout.findViewById<View>(R.id.rl_coupon).performClick()
        val coupons = next(checkout, "coupons")
        coupons.findViewById<RecyclerView>(R.id.rv_list).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.rl_coupon_bar).performClick()
        idle()
        screen(coupons, "coupon-chosen")
        coupons.findViewById<View>(R.id.tv_confirm).performClick()
        controllers.last().pause().stop().destroy() // the system ends the finished picker
        (checkout.findViewById<View>(R.id.rl_coupon).parent.parent as NestedScrollView).fullScroll(View.FOCUS_DOWN)
        idle()
        screen(checkout, "coupon-applied")
        checkout.findViewById<View>(R.id.iv_goods_add).performClick()
        pay(checkout, "coupon-unpaid")
        println("toast: ${ShadowToast.getTextOfLatestToast()}; stand-in orders: ${server.shop.orders}")
        ArrayList<View>().also { checkout.window.decorView.findViewsWithText(it, "Premium phone", View.FIND_VIEWS_WITH_TEXT) }
            .single().let { (it.parent as View).performClick() }
        idle()
        screen(checkout, "second-product")
        pay(checkout, "unpaid")
        println("stand-in orders: ${server.shop.orders}")
    }

    /** The side menu's upgrade: the product filter for one phone, then the upgrade checkout (the products above the phone's,
     * U01 difference and U02 end time) and its unpaid order. */
    @Test
    fun upgradePhone() {
        val main = main(launch()).also { idle() }
        sideMenu(main)
        screen(main, "side-menu")
        main.findViewById<View>(R.id.rl_item_side_upgrade).performClick()
        val filtrate = next(main, "upgrade-phones")
        val phones = filtrate.findViewById<android.widget.ExpandableListView>(R.id.elv_list_view)
        phones.expandGroup(0)
        idle()
        phones.expandableListAdapter.getChildView(0, 0, false, null, phones).performClick()
        idle()
        screen(filtrate, "upgrade-chosen")
        filtrate.findViewById<View>(R.id.tv_submit).performClick()
        pay(next(filtrate, "upgrade-checkout"), "upgrade-unpaid")
        println("stand-in orders: ${server.shop.orders}")
    }

    /** Proxy IPs: the expiry reminder's renew (filter, select all, checkout, WeChat, unpaid), then buying from the side menu's proxy list. */
    @Test
    fun proxies() {
        server.adverts.remove("homePage")
        val main = main(launch()).also { idle(3000); screen(it, "proxy-reminder") }
        val reminder = main.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().last()
        reminder.requireView().findViewById<View>(R.id.btn_renew).performClick()
        val filtrate = next(main, "proxy-renew-filter")
        filtrate.findViewById<View>(R.id.rl_select_all).performClick()
        idle()
        screen(filtrate, "proxy-renew-selected")
        filtrate.findViewById<View>(R.id.tv_submit).performClick()
        pay(next(filtrate, "proxy-renew-checkout"), "proxy-renew-unpaid")
        sideMenu(main)
        main.findViewById<View>(R.id.rl_item_side_proxy_ip).performClick()
        val proxies = start(shadowOf(main).nextStartedActivity).also { idle() }
        proxies.findViewById<View>(R.id.tv_ip_subscription).performClick()
        val buy = next(proxies, "proxy-buy")
        buy.findViewById<RecyclerView>(R.id.rv_type).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        idle()
        screen(buy, "proxy-buy-datacenter")
        buy.findViewById<View>(R.id.tv_next).performClick()
        pay(next(buy, "proxy-buy-checkout"), "proxy-buy-unpaid")
        println("stand-in orders: ${server.shop.orders}")
    }

    /** The side menu's renew: my phones by group, a search, select all, then the renewal checkout and its unpaid order. */
    @Test
    fun renewPhones() {
        val main = main(launch()).also { idle() }
        sideMenu(main)
        main.findViewById<View>(R.id.rl_item_side_renew).performClick()
        val filtrate = next(main, "renew-groups")
        filtrate.findViewById<View>(R.id.rl_select_all).performClick()
        idle()
        (filtrate.findViewById<View>(R.id.elv_list_view) as android.widget.ExpandableListView).expandGroup(0)
        idle()
        screen(filtrate, "renew-selected")
        filtrate.findViewById<View>(R.id.iv_search).performClick()
        filtrate.findViewById<android.widget.EditText>(R.id.et_search_text).setText("Phone 0")
        idle()
        screen(filtrate, "renew-search")
        filtrate.findViewById<View>(R.id.tv_clear).performClick()
        idle()
        filtrate.findViewById<View>(R.id.tv_submit).performClick()
        pay(next(filtrate, "renew-checkout"), "renew-unpaid")
        println("stand-in orders: ${server.shop.orders}")
    }

    private fun pay(checkout: Activity, name: String) {
        checkout.findViewById<RecyclerView>(R.id.rv_pay_mode).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        checkout.findViewById<CheckBox>(R.id.cb_agreement).isChecked = true
        checkout.findViewById<View>(R.id.tv_pay).performClick()
        idle()
        screen(checkout, name)
    }
}
