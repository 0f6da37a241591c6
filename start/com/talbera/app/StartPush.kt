package com.talbera.app

import android.Manifest
import android.content.pm.PackageManager
import com.talbera.app.helper.AppInitor
import com.talbera.basic.AppHostUtil
import com.talbera.bizlibrary.dialog.CommonDialog
import com.talbera.bizlibrary.utils.LocationUtil
import com.talbera.libutil.commonutil.MMKVUtil
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.PlayServicesStandIn
import standin.PushServiceStandIn
import java.io.File

/**
 * A logged-in start on a device with Play services and an ANR log left unreported: prints what the
 * API stand-in received (push token, tracked events with their common parameters, log uploads) and
 * saves the notification permission's refuse tip to target/screens/.
 * Run: mvn -q test -Dtest=StartPush -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [PlayServicesStandIn::class], instrumentedPackages = ["com.google.android.gms.common"])
class StartPush : Walk("push") {
    @Test
    fun loggedInStart() {
        val app = RuntimeEnvironment.getApplication()
        signIn()
        // Created first so the two writes below have a folder to land in.
        val anr = File(LocationUtil.getAnrPath(app)).apply { mkdirs() }
        // Only anr_1.txt goes into the stored unreported set, so the last print shows what the
        // start does with a listed file compared with the unlisted anr_0.txt.
        MMKVUtil.encode("anr_recent_unreported_log_files", setOf(File(anr, "anr_1.txt").apply { writeText("\"main\" blocked 5000 ms\n") }.path))
        File(anr, "anr_0.txt").writeText("reported on an earlier run\n")
        // Granted before initialization, so the app finds them already held when it starts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        AppInitor.initAppSynchronously(app)
        AppHostUtil.setManualHost(4, server.start())
        PushServiceStandIn.install(app)
        val splash = start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        idle(500)
        val main = main(splash)
        // Robolectric records the request instead of showing the system dialog, so the test
        // answers it itself.
        val request = shadowOf(main).lastRequestedPermission
        println("permission asked: ${request.requestedPermissions.toList()}; refused")
        // One result is given, which pairs only with the first requested permission.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle(1000)
        // With no fragment under this tag the cast throws and the test stops here.
        val tip = main.supportFragmentManager.findFragmentByTag("refuseTipDialog") as CommonDialog
        save("refuse-tip", tip.dialog!!.window!!.decorView)
        tip.binding.tvConfirm.performClick()
        println("refuse tip opens: ${shadowOf(main).nextStartedActivityForResult.intent}")
        println("push token bound by the stand-in: ${server.pushTokens}")
        server.events.forEach { println("event received: ${it.name} ${it.fields}") }
        println("ANR logs left: ${anr.list()?.sorted()}, unreported: ${MMKVUtil.decodeStringSet("anr_recent_unreported_log_files")}")
    }
}
