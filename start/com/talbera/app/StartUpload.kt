package com.talbera.app

import android.Manifest
import android.os.Environment
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.work.impl.WorkManagerImpl
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import standin.devices
import standin.uploads
import java.io.File

/**
 * Uploading an APK and a file to a cloud phone, from the app's launcher, against the API stand-in:
 * the phone's manage panel, the upload picker, the uploading list while the chunks go and when
 * they have arrived, and the upload history. Saves target/screens/upload-*.png.
 * Run: mvn -q test -Dtest=StartUpload -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi") // the 1080 x 1920 of the pictures
class StartUpload : DeviceWalk("upload") {
    /**
     * Throws if the holder at that position has not been laid out.
     */
    private fun RecyclerView.tap(position: Int) = findViewHolderForAdapterPosition(position)!!.itemView.performClick()

    @Test
    fun upload() {
        // Setting the start.log system property sends Robolectric's log to standard output.
        if (System.getProperty("start.log") != null) ShadowLog.stream = System.out
        listOf("sDefaultInstance", "sDelegatedInstance").forEach { // WorkManager's statics outlive an earlier walk's app
            // Both fields are nulled by reflection, so a lookup in this test cannot return an
            // instance bound to an earlier application.
            WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
        }
        // At 65,536 bytes a chunk the 300,000-byte APK takes 5 requests (4 full ones plus 37,856
        // bytes), and the 34,000-byte report takes one.
        server.uploads.chunkSize = 64 * 1024
        // The delay keeps the transfer running long enough for the uploading picture to show it in
        // progress.
        server.uploads.chunkDelayMillis = 300
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val storage = Environment.getExternalStorageDirectory().apply { mkdirs() }
        // 65,536 mod 251 is 25, so each chunk starts at a different point of the 0..250 pattern
        // and a missing or swapped chunk makes the final contentEquals false.
        val apk = File(storage, "Notes-2.1.apk").apply { writeBytes(ByteArray(300_000) { (it % 251).toByte() }) }
        val doc = File(storage, "Report.txt").apply { writeText("Quarterly report\n".repeat(2000)) }
        val (main, tab) = listMain()
        val panel = panel(main, tab)
        save("panel", panel.dialog!!.window!!.decorView)
        panel.requireView().findViewById<RecyclerView>(R.id.rv_function).tap(6)
        idle(1000)
        val picker = start(shadowOf(main).nextStartedActivity)
        idle(2000)
        picker.findViewById<RecyclerView>(R.id.rv_apk).tap(0)
        // Ticks automatic install for the selected APK.
        picker.findViewById<View>(R.id.cb_auto_install).performClick()
        save("picker-apks", picker.window.decorView)
        picker.findViewById<View>(R.id.tv_tab_file).performClick()
        idle()
        picker.findViewById<RecyclerView>(R.id.rv_file).tap(0)
        save("picker-files", picker.window.decorView)
        picker.findViewById<View>(R.id.tv_upload).performClick()
        val uploading = start(shadowOf(picker).nextStartedActivity)
        idle(1500)
        save("uploading", uploading.window.decorView)
        val phone = server.devices.phones.first()
        // Polls at most 100 times and goes on even if fewer than two files have arrived; the
        // printed results then show the gap.
        repeat(100) { if (server.uploads.files(phone.instanceId).size < 2) idle() }
        save("uploaded", uploading.window.decorView)
        uploading.findViewById<View>(R.id.tv_function).performClick()
        val history = start(shadowOf(uploading).nextStartedActivity)
        idle(1000)
        save("history", history.window.decorView)
        server.uploads.files(phone.instanceId).forEach { (name, bytes) ->
            val local = if (name == apk.name) apk else doc
            println("arrived on ${phone.name}: $name, ${bytes.size} bytes, whole: ${bytes.contentEquals(local.readBytes())}")
        }
        println("chunk requests: ${server.uploads.chunkRequests}")
    }
}
