package com.talbera.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.talbera.app.helper.AppInitor
import com.talbera.basic.AppHostUtil
import com.talbera.device.fragment.DeviceFragment
import com.talbera.device.fragment.PadLargeFragment2
import com.talbera.libutil.commonutil.MMKVUtil
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import standin.CloudApiStandIn
import standin.devices
import java.io.File
import java.time.Duration

/**
 * What the device-area walks share: the API stand-in, the activities they start (ended after the
 * walk), the app's time passing, and pictures saved as target/screens/<prefix>-NN-<name>.png.
 */
abstract class DeviceWalk(private val prefix: String) {
    protected val server = CloudApiStandIn()
    private val screens = File("target/screens").apply { mkdirs() }
    private var shot = 0
    protected val controllers = ArrayList<ActivityController<out Activity>>()

    @After
    fun stop() {
        controllers.reversed().forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        server.shutdown()
    }

    protected fun start(intent: Intent): FragmentActivity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<out Activity>, intent)
            .also { controllers.add(it) }.setup().get() as FragmentActivity

    protected fun idle(ms: Long = 500) = repeat((ms / 50).toInt()) {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    protected fun save(name: String, view: View) {
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        repeat(6) {
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            view.layout(0, 0, 1080, 1920)
            view.draw(Canvas(bitmap))
            idle(100)
        }
        val file = File(screens, "$prefix-%02d-%s.png".format(++shot, name))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: $name -> $file")
    }

    /** The newest window that is not the activity's own: a popup or a dialog. */
    @Suppress("UNCHECKED_CAST")
    protected fun topWindow(): View {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        return (global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>).last()
    }

    protected fun popup(anchor: View, itemId: Int) {
        anchor.performClick()
        idle(100)
        topWindow().findViewById<View>(itemId).performClick()
        idle(1500)
    }

}
