package com.talbera.app

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import com.talbera.app.activity.SplashActivity
import com.talbera.app.helper.AppInitor
import com.talbera.basic.AppHostUtil
import com.talbera.basic.global.GlobalJumpUtil
import com.talbera.bizlibrary.utils.LiveDataBus
import com.talbera.libutil.commonutil.MMKVUtil
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import standin.CloudApiStandIn
import standin.shop
import java.io.File
import java.time.Duration

/**
 * Buying from the app's start against the API stand-in: the side menu's subscribe opens the
 * checkout (SKUs, quantity, the server's price, pay modes); paying by WeChat places an order that
 * the stand-in keeps unpaid, and the app shows the failure; then the coupon picker for the 30-day SKU. Pictures go to target/screens/buy-*.png.
 * Run: mvn -q test -Dtest=StartBuying -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartBuying {
    private val server = CloudApiStandIn()
    private val screens = File("target/screens").apply { mkdirs() }
    private val controllers = ArrayList<ActivityController<out Activity>>()

    @After
    fun stop() {
        controllers.reversed().forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        server.shutdown()
    }

    private fun idle(ms: Long = 1500) = repeat((ms / 50).toInt()) {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    private fun screen(activity: Activity, name: String) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        repeat(5) {
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            view.layout(0, 0, 1080, 1920)
            view.draw(Canvas(bitmap))
            idle(50)
        }
        val file = File(screens, "buy-$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: $name -> $file")
    }

    @Suppress("UNCHECKED_CAST")
    private fun next(from: Activity, name: String): Activity {
        val intent: Intent = shadowOf(from).nextStartedActivity
        val c = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<out Activity>, intent)
        controllers += c
        return c.setup().get().also { idle(); screen(it, name) }
    }

    @Test
    fun subscribeAndPay() {
        if (System.getProperty("start.log") != null) ShadowLog.stream = System.out
        MMKVUtil.getAllKeys()?.forEach { MMKVUtil.removeKey(it) }
        val session = server.login(10001)
        MMKVUtil.encode("agree_private_agreement", true)
        MMKVUtil.encode("is_first_install", false)
        MMKVUtil.encode("Auto_login", true)
        MMKVUtil.encode("userId", session.userId)
        MMKVUtil.encode("token", session.token)
        MMKVUtil.encode("refreshToken", session.refreshToken)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })
        AppInitor.initAppSynchronously(app)
        AppHostUtil.setManualHost(4, server.start())
        val splash = Robolectric.buildActivity(SplashActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName))
            .also { controllers += it }.setup().get()
        idle(6000)
        val main = next(splash, "main")
        LiveDataBus.get().with("menu_side_open").postValue(true)
        idle()
        main.findViewById<View>(R.id.iv_item_side_pay).performClick()
        val checkout = next(main, "checkout")
        checkout.findViewById<View>(R.id.iv_goods_add).performClick()
        checkout.findViewById<RecyclerView>(R.id.rv_pay_mode).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        checkout.findViewById<CheckBox>(R.id.cb_agreement).isChecked = true
        idle()
        screen(checkout, "checkout-2-wechat")
        checkout.findViewById<View>(R.id.tv_pay).performClick()
        idle()
        screen(checkout, "unpaid")
        println("toast: ${ShadowToast.getTextOfLatestToast()}; stand-in orders: ${server.shop.orders}")
        GlobalJumpUtil.launchCouponSelect(checkout, 3011, null)
        next(checkout, "coupons")
    }
}
