/*
 * Opens CouponSelectActivity for a SKU id and checks its list, what it posts on the select_coupon
 * LiveDataBus channel when it closes, and its empty case. open() launches the picker, builds a
 * controller from the started activity and idles before returning the controller.
 */
package com.talbera.transaction

import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.recyclerview.widget.RecyclerView
import com.talbera.app.AppTestBase
import com.talbera.basic.bean.CouponBean
import com.talbera.basic.global.GlobalJumpUtil
import com.talbera.bizlibrary.utils.LiveDataBus
import com.talbera.transaction.activity.CouponSelectActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Picking a coupon for a SKU: the stand-in's SKU 3011 has a usable 5-off cash coupon and an unusable discount one. */
@RunWith(RobolectricTestRunner::class)
class CouponSelectTest : AppTestBase() {
    @Before
    fun loggedIn() {
        logIn()
    }

    private fun open(goodsId: Long): org.robolectric.android.controller.ActivityController<CouponSelectActivity> {
        GlobalJumpUtil.launchCouponSelect(app, goodsId, null)
        return controller(CouponSelectActivity::class.java, shadowOf(app).nextStartedActivity).also { idle(30) }
    }

    @Test
    fun pickedCouponIsPostedOnClose() {
        val screen = open(3011)
        val list = screen.get().findViewById<RecyclerView>(R.id.rv_list)
        assertEquals(2, list.adapter!!.itemCount)
        // The checkout that opened the picker listens on the bus while the picker closes.
        val checkout = object : LifecycleOwner { override val lifecycle = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED } }
        var picked: Any? = null
        LiveDataBus.get().with("select_coupon").observe(checkout) { picked = it }
        // Position 0 is the usable 5-off coupon, whose couponId is 1.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.rl_coupon_bar).performClick()
        screen.get().findViewById<View>(R.id.tv_confirm).performClick()
        // The pick is delivered as the picker goes through pause, stop and destroy, so picked is
        // read only after this.
        screen.pause().stop().destroy()
        idle(30)
        checkout.lifecycle.currentState = Lifecycle.State.DESTROYED
        assertEquals(1L, (picked as CouponBean?)?.couponId)
    }

    @Test
    fun noCouponsShowsEmpty() {
        val screen = open(3012)
        // With no coupons for SKU 3012, the confirm button is hidden.
        assertEquals(View.GONE, screen.get().findViewById<View>(R.id.tv_confirm).visibility)
        screen.destroy()
    }
}
