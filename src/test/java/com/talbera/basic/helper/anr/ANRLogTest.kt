/*
 * Checks how ANRLogHelper keeps ANR log files listed under the MMKV key
 * anr_recent_unreported_log_files and uploads them to the server as anr_log events. Setup wipes
 * MMKV, keeps only the privacy agreement, initializes the app, points host 4 at the server and
 * grants the storage permissions; no login is written. One test seeds the ANR directory and the
 * key, starts SplashActivity, and expects the listed files to be uploaded and the unlisted file
 * deleted. The other test makes the report route fail, raises an error, and expects the log to
 * stay listed until a later report succeeds.
 */
package com.talbera.basic.helper.anr

import android.Manifest
import android.os.Looper
import com.talbera.app.activity.SplashActivity
import com.talbera.app.helper.AppInitor
import com.talbera.basic.AppHostUtil
import com.talbera.blockmonitor.ANRError
import com.talbera.bizlibrary.utils.LocationUtil
import com.talbera.libutil.commonutil.MMKVUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.CloudApiStandIn
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ANRLogTest {
    private val server = CloudApiStandIn()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The set of log paths the server has not yet accepted; both tests read it back to see what is
     * still pending.
     */
    private val key = "anr_recent_unreported_log_files"

    @Before
    fun start() {
        MMKVUtil.getAllKeys()?.forEach { MMKVUtil.removeKey(it) }
        MMKVUtil.encode("agree_private_agreement", true)
        AppInitor.initAppSynchronously(app)
        AppHostUtil.setManualHost(4, server.start())
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    @After
    fun stop() = server.shutdown()

    /**
     * Each step sleeps 10 ms of real time for background threads and advances the main looper by
     * 50 ms, so idle(130) means 1.3 s real time and 6.5 s of looper time.
     */
    private fun idle(steps: Int) = repeat(steps) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }

    /**
     * Each anr_log upload is reduced to its upload_file_minidump field, which the assertions
     * expect in the form "name (N bytes)".
     */
    private fun uploads() = server.events.filter { it.name == "anr_log" }.map { it.fields["upload_file_minidump"] }

    @Test
    fun startReportsTheUnreportedLogsAndDeletesTheOthers() {
        val dir = File(LocationUtil.getAnrPath(app)).apply { mkdirs() }
        // Each file holds "trace of " followed by its own name, so a.txt and b.txt are 9 + 5 = 14
        // bytes each.
        val (a, b, old) = listOf("a.txt", "b.txt", "old.txt").map { File(dir, it).apply { writeText("trace of $it") } }
        // Only a and b are listed; old.txt sits in the same directory without being listed.
        MMKVUtil.encode(key, setOf(a.path, b.path))
        val splash = Robolectric.buildActivity(SplashActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        idle(130)
        assertEquals(setOf("a.txt (14 bytes)", "b.txt (14 bytes)"), uploads().toSet())
        assertFalse(old.exists())
        assertEquals(emptySet<String>(), MMKVUtil.decodeStringSet(key))
        splash.pause().stop().destroy()
    }

    @Test
    fun anErrorIsWrittenToALogAndStaysListedUntilTheServerTakesIt() {
        // The normal handler is kept so it can be put back after the failure.
        val report = server.routes.getValue("/cpBurialPoint/burial/point/report")
        // From here on every report gets a server error, so the log written next cannot be
        // accepted.
        server.routes["/cpBurialPoint/burial/point/report"] = { server.fail(CloudApiStandIn.SERVER_ERROR, "busy") }
        ANRLogHelper.instance().init(app).reportANRError(ANRError(5000))
        idle(20)
        // single() requires exactly one listed path: the log just written.
        val log = File(MMKVUtil.decodeStringSet(key)!!.single())
        assertEquals("com.talbera.blockmonitor.ANRError: Application Not Responding for at least 5000 ms", log.readLines()[0])
        server.routes["/cpBurialPoint/burial/point/report"] = report
        // With the normal route back, the same path is reported again directly.
        ANRLogHelper.instance().reportLogFile(log.path)
        idle(20)
        // The expected entry is built from the file's own name and length instead of a fixed
        // count.
        assertEquals(listOf("${log.name} (${log.length()} bytes)"), uploads())
        assertEquals(emptySet<String>(), MMKVUtil.decodeStringSet(key))
    }
}
