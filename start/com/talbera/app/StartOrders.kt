package com.talbera.app

import android.app.Activity
import android.content.pm.PackageInfo
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.talbera.basic.global.GlobalJumpUtil
import com.talbera.user.fragment.MeFragment
import com.talbera.device.fragment.DeviceFragment
import com.talbera.device.fragment.PadListFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * A logged-in user's orders and redeem codes, from the app's start against the API stand-in: an order
 * placed at checkout, the order list from the me tab (filter, search) with it on top, its detail, an order's
 * detail with its phones and proxy addresses, redeeming codes for new phones (then in the device tab) and to
 * renew the device tab's phones (their new ends), and the redeem history. Pictures go to target/screens/.
 * Run: mvn -q test -Dtest=StartOrders -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartOrders : DeviceWalk("orders", 1500) {
    private fun dialog(activity: FragmentActivity, tag: String, name: String): View {
        val dialog = activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment
        save(name, dialog.dialog!!.window!!.decorView)
        return dialog.requireView()
    }

    /** Starts the activity [from] started last, as the system would. */
    private fun next(from: Activity, name: String) = start(shadowOf(from).nextStartedActivity).also { idle(); screen(it, name) }

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.type(id: Int, text: String) { findViewById<TextView>(id).text = text }
    private fun Activity.row(position: Int, id: Int = R.id.rv_list) =
        findViewById<RecyclerView>(id).findViewHolderForAdapterPosition(position)!!.itemView

    /** The device tab's list view after a pull to refresh. */
    private fun deviceList(main: FragmentActivity, tab: DeviceFragment, name: String) {
        tab.childFragmentManager.fragments.filterIsInstance<PadListFragment>().single().mBinding.refreshLayout.autoRefresh()
        idle(3000)
        screen(main, name)
    }

    @Test
    fun ordersAndRedeemCodes() {
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })
        val (main, tab) = listMain()
        screen(main, "main")
        // 0. an order placed at checkout from the device tab's buy, paid by WeChat, which can't pay here: kept unpaid
        tab.mBinding.ivPurchase.performClick()
        val checkout = next(main, "checkout")
        checkout.findViewById<RecyclerView>(R.id.rv_pay_mode).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        checkout.findViewById<CheckBox>(R.id.cb_agreement).isChecked = true
        checkout.click(R.id.tv_pay)
        idle()
        screen(checkout, "checkout-unpaid")
        // 1. the order list, from the me tab's row: filter by order type, then search
        tab(main, 2)
        main.supportFragmentManager.fragments.filterIsInstance<MeFragment>().single().mBinding.llOrder.performClick()
        val list = next(main, "list")
        list.click(R.id.tv_filtrate)
        idle()
        val filter = dialog(list, "OrderFiltrateDialog", "filter")
        filter.findViewById<View>(R.id.tv_renew).performClick()
        filter.findViewById<View>(R.id.tv_confirm).performClick()
        idle()
        screen(list, "list-renewals")
        list.click(R.id.iv_search)
        list.type(R.id.et_search_text, "Residential")
        idle()
        screen(list, "list-search-renewals-none")
        list.click(R.id.tv_clear)
        list.click(R.id.tv_filtrate)
        idle()
        dialog(list, "OrderFiltrateDialog", "filter-again").findViewById<View>(R.id.tv_reset).performClick()
        idle()
        screen(list, "list-all")
        // 2. the order just placed, on top; an order's detail, its phones; a proxy order's addresses
        list.row(0).performClick()
        next(list, "detail-placed")
        list.row(1).performClick()
        val detail = next(list, "detail")
        detail.click(R.id.ll_order_copy)
        println("toast: ${ShadowToast.getTextOfLatestToast()}")
        detail.click(R.id.ll_instance_check)
        val phones = next(detail, "detail-phones")
        phones.click(R.id.tv_copy)
        println("toast: ${ShadowToast.getTextOfLatestToast()}")
        list.row(6).performClick()
        val proxyOrder = next(list, "detail-proxy-order")
        proxyOrder.click(R.id.ll_proxy_check)
        next(proxyOrder, "detail-proxy-addresses")
        // 3. codes for new phones with an OS version, then a mixed result
        GlobalJumpUtil.launchUseRedemptionCodeAddActivity(main)
        val add = next(main, "redeem")
        add.row(1, R.id.rv_os_version).performClick()
        add.type(R.id.edit_code, "RDMC000000000001\nRDMC000000000002")
        idle(600)
        screen(add, "redeem-entered")
        add.click(R.id.confirmed)
        idle()
        println("toast: ${ShadowToast.getTextOfLatestToast()}")
        next(add, "redeem-history-new")
        GlobalJumpUtil.launchUseRedemptionCodeAddActivity(main)
        val again = next(main, "redeem-again")
        again.type(R.id.edit_code, "RDMC000000000001\nRDMC000000000003\nRDMC0000000000040")
        idle(600)
        again.click(R.id.confirmed)
        idle()
        dialog(again, "RedeemResultDialog", "redeem-result")
        deviceList(main, tab, "device-tab-redeemed")
        // 4. renew two of the device tab's phones, one code a phone (their renew icons open the paid renewal while var_switch_transaction is set)
        GlobalJumpUtil.launchRedeemCodeRenewal(main, tab.instanceList.filter { it.instanceName in setOf("Phone 01", "Phone 02") })
        val renew = next(main, "renew")
        renew.click(R.id.tv_select_tag)
        renew.type(R.id.edit_code, "RDMC000000000005\nRDMC000000000006")
        idle(600)
        screen(renew, "renew-entered")
        renew.click(R.id.confirmed)
        idle()
        // 5. the history: search, then clear
        val history = next(renew, "history")
        history.click(R.id.iv_search)
        history.type(R.id.et_search_text, "0005")
        idle()
        screen(history, "history-search")
        history.findViewById<View>(R.id.content_container).findViewById<View>(R.id.tv_clear).performClick()
        idle()
        dialog(history, "CommonDialog", "history-clear").findViewById<View>(R.id.tv_confirm).performClick()
        idle()
        screen(history, "history-cleared")
        deviceList(main, tab, "device-tab-renewed")
    }
}
