package com.talbera.app

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import com.talbera.app.activity.MainActivity
import com.talbera.app.activity.SplashActivity
import com.talbera.app.helper.AppInitor
import com.talbera.basic.AppHostUtil
import com.talbera.bizlibrary.dialog.CommonDialog
import com.talbera.bizlibrary.utils.LocationUtil
import com.talbera.libutil.commonutil.MMKVUtil
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.CloudApiStandIn
import standin.PlayServicesStandIn
import standin.PushServiceStandIn
import java.io.File
import java.time.Duration

/**
 * A logged-in start on a device with Play services and an ANR log left unreported: prints what the
 * API stand-in received (push token, tracked events with their common parameters, log uploads) and
 * saves the notification permission's refuse tip to target/screens/.
 * Run: mvn -q test -Dtest=StartPush -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [PlayServicesStandIn::class], instrumentedPackages = ["com.google.android.gms.common"])
class StartPush {
    private val server = CloudApiStandIn()

    private fun idle(ms: Long) = repeat((ms / 50).toInt()) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }

    private fun save(name: String, view: View) {
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 1920)
        view.draw(Canvas(bitmap))
        val file = File(File("target/screens").apply { mkdirs() }, "push-$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: $name -> $file")
    }

    @Test
    fun loggedInStart() {
        val app = RuntimeEnvironment.getApplication()
        val session = server.login(10001)
        MMKVUtil.getAllKeys()?.forEach { MMKVUtil.removeKey(it) }
        mapOf("agree_private_agreement" to true, "is_first_install" to false, "Auto_login" to true, "userId" to session.userId,
            "token" to session.token, "refreshToken" to session.refreshToken).forEach { (k, v) -> MMKVUtil.encode(k, v) }
        val anr = File(LocationUtil.getAnrPath(app)).apply { mkdirs() }
        MMKVUtil.encode("anr_recent_unreported_log_files", setOf(File(anr, "anr_1.txt").apply { writeText("\"main\" blocked 5000 ms\n") }.path))
        File(anr, "anr_0.txt").writeText("reported on an earlier run\n")
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        AppInitor.initAppSynchronously(app)
        AppHostUtil.setManualHost(4, server.start())
        PushServiceStandIn.install(app)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        idle(7000)
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash.get()).nextStartedActivity).setup()
        val request = shadowOf(main.get()).lastRequestedPermission
        println("permission asked: ${request.requestedPermissions.toList()}; refused")
        main.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle(1000)
        val tip = main.get().supportFragmentManager.findFragmentByTag("refuseTipDialog") as CommonDialog
        save("refuse-tip", tip.dialog!!.window!!.decorView)
        tip.binding.tvConfirm.performClick()
        println("refuse tip opens: ${shadowOf(main.get()).nextStartedActivityForResult.intent}")
        println("push token bound by the stand-in: ${server.pushTokens}")
        server.events.forEach { println("event received: ${it.name} ${it.fields}") }
        println("ANR logs left: ${anr.list()?.sorted()}, unreported: ${MMKVUtil.decodeStringSet("anr_recent_unreported_log_files")}")
        listOf<Activity>(main.get(), splash.get()).forEach { if (!it.isDestroyed) it.finish() }
        main.pause().stop().destroy()
        splash.pause().stop().destroy()
        server.shutdown()
    }
}
