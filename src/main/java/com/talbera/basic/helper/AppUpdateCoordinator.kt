/*
 * Shows an upgrade dialog for an update decision and, once the user confirms, downloads the client
 * APK and hands it to the system installer. When a legacy update folder exists in shared external
 * storage, storage permission is checked first (all-files access on Android 11+, read/write
 * permission below) so the folder can be deleted before each download. The download runs in the
 * activity's lifecycleScope, streams to app-specific storage on the IO dispatcher, posts
 * percentages back to the dialog on the main thread, and reports a tracking event when it ends.
 * The dialog, the last decision and the running job are kept in fields shared by these steps.
 * showUpdate must run first because the other entry points do nothing while no dialog is held; the
 * host then forwards permission results and network changes, and calls dispose on teardown.
 */
package com.talbera.basic.helper

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.text.TextUtils
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.talbera.basic.AppBuildConfig
import com.talbera.basic.R
import com.talbera.basic.bean.AppUpdateDecision
import com.talbera.basic.bean.AppVersionFormatter
import com.talbera.basic.datasource.AppDownloadDataSourceIml
import com.talbera.basic.dialog.AppUpgradeDialog
import com.talbera.basic.helper.report.EventTrackingHelper
import com.talbera.bizlibrary.utils.SystemPrintUtil
import com.talbera.bizlibrary.utils.permission.PermissionMgr
import com.talbera.libutil.commonutil.Clog
import com.talbera.libutil.commonutil.FileUtils
import com.talbera.libutil.commonutil.TimeUtil
import com.talbera.libutil.sys.ApkUtil
import com.talbera.libutil.uiutil.ActivityStackMgr
import com.talbera.libutil.uiutil.LifeCycleChecker
import com.talbera.libutil.uiutil.widget.ToastHelper
import com.google.gson.JsonObject
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import kotlin.system.exitProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Downloads the client update APK, shows its progress in the upgrade dialog and installs it. */
class AppUpdateCoordinator(
    activity: FragmentActivity,
    private val applicationId: String,
    /** Folder name used for update storage; a trailing / is removed. */
    private val storageFolderLabel: String,
    private val onUpdateDialogClosed: (() -> Unit)? = null
) {

    /**
     * Held weakly so the coordinator does not keep a finished activity alive; each method re-reads
     * it and stops silently once it has been collected.
     */
    private val activityRef = WeakReference(activity)
    // region 属性
    private val dataSource = AppDownloadDataSourceIml()
    companion object {
        private const val TAG = "AppUpdateCoordinator"
        private const val UPDATE_APK_FILE_NAME = "client_update.apk"
        private const val STREAM_BUFFER_SIZE = 8192
        // Request code for the all-files-access settings screen; the host matches it in
        // onActivityResult and forwards the outcome to onManageAllFilesPermissionResult.
        const val REQUEST_MANAGE_ALL_FILES = 3
    }
    /**
     * Set by showUpdate and cleared by dispose or by the dialog's last callback; most entry points
     * return early while it is null.
     */
    private var appUpgradeDialog: AppUpgradeDialog? = null
    /**
     * Kept so a permission result or a network retry can restart the download without the caller
     * passing the decision again; dispose clears it, so later results start nothing.
     */
    private var cachedDecision: AppUpdateDecision? = null
    /**
     * startDownloadApk cancels the previous job before storing a new one, so this field refers to
     * the newest download.
     */
    private var downloadJob: Job? = null
    // endregion

    /** Release download jobs and dismiss the update dialog. */
    fun dispose() {
        downloadJob?.cancel()
        downloadJob = null
        appUpgradeDialog?.dismiss()
        appUpgradeDialog = null
        cachedDecision = null
    }

    /** Call from [Activity.onActivityResult] after the MANAGE_EXTERNAL_STORAGE settings screen. */
    fun onManageAllFilesPermissionResult(granted: Boolean) {
        // A result that arrives after the dialog is gone is ignored.
        val dialog = appUpgradeDialog ?: return
        if (granted) {
            dialog.setPermissionBannerVisible(false)
            dialog.setPermissionDeniedVisible(false)
            cachedDecision?.let { startDownloadApk(it, dialog) }
        } else {
            showLegacyCleanupPermissionDenied()
        }
    }

    /**
     * Only a disconnection during an active download changes anything; a reconnect (false) is
     * ignored and no automatic resume happens.
     */
    fun onNetworkDisconnected(disconnected: Boolean) {
        if (!disconnected) {
            return
        }
        val dialog = appUpgradeDialog ?: return
        if (!dialog.isDownLoadState) {
            return
        }
        val decision = cachedDecision ?: return
        // The retry action restarts from the first byte, because downloadToFile deletes the
        // existing file before writing.
        dialog.showDownloadFail {
            startDownloadApk(decision, dialog)
        }
    }

    /** Shows the upgrade dialog for [decision]. */
    fun showUpdate(decision: AppUpdateDecision) {
        // If the activity is gone, the decision is not cached and no dialog appears.
        val activity = activityRef.get() ?: return
        cachedDecision = decision
        val versionStr = AppVersionFormatter.versionInt2String(decision.client.versionCode)
        // The four callbacks, in order: start the storage check and download, report closing and
        // cancel any running download, terminate the app, and drop the held dialog reference.
        val dialog = AppUpgradeDialog(
            decision.client.versionDesc.orEmpty(),
            versionStr,
            decision.isMandatory,
            {
                reportUpdateButtonClicked()
                beginStoragePermissionFlow(decision)
            },
            {
                reportUpdateDialogClosed()
                cancelActiveDownload()
            },
            {
                exitApplicationForMandatoryUpdate()
            },
            {
                appUpgradeDialog = null
            }
        )
        reportUpdateDialogShown()
        dialog.show(activity.supportFragmentManager)
        // Assigned after show; the callbacks above read this field when they later fire.
        appUpgradeDialog = dialog
    }

    /**
     * Streams the APK at [url] into [destFile] on the IO dispatcher.
     * [onProgress] is invoked on the IO thread.
     */
    private suspend fun downloadToFile(
        url: String,
        destFile: File,
        onProgress: suspend (downloaded: Long, total: Long) -> Unit
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // runCatching turns network, file and cancellation errors into a failed Result;
        // startDownloadApk tells cancellation apart by its exception type.
        runCatching {
            val parent = destFile.parentFile
            parent?.mkdirs()
            // Removes any earlier partial or complete APK so the stream writes a fresh file.
            if (destFile.exists()) {
                destFile.delete()
            }
            dataSource.downloadApk(url).use { body ->
                val contentLength = body.contentLength().let { if (it > 0) it else 0L }
                body.byteStream().use { input ->
                    FileOutputStream(destFile).use { output ->
                        val buffer = ByteArray(STREAM_BUFFER_SIZE)
                        var downloaded = 0L
                        while (true) {
                            // Checked before each read so cancelling downloadJob stops the copy
                            // between chunks; the resulting CancellationException becomes a failed
                            // Result.
                            coroutineContext.ensureActive()
                            val read = input.read(buffer)
                            if (read == -1) break
                            output.write(buffer, 0, read)
                            downloaded += read
                            // With a known length of 1,000,000 and 8,192 bytes read, progress is
                            // 8,192 of 1,000,000; with no length the total equals the bytes read
                            // (at least 1), so every chunk shows 100%.
                            val total = contentLength.takeIf { it > 0 }
                                ?: downloaded.coerceAtLeast(1L)
                            onProgress(downloaded, total)
                        }
                    }
                }
            }
        }
    }

    /** Terminates the app when a mandatory update is not accepted. */
    @Suppress("DEPRECATION", "SwallowedException")
    private fun exitApplicationForMandatoryUpdate() {
        // Kill the app's other processes and finish all activities
        try {
            // The weakly held activity serves as the Context; if it is gone, no other processes
            // are killed.
            val context = activityRef.get()
            val activityManager = context
                ?.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            // Kills each listed process except the current one, then finishes all activities
            // tracked by ActivityStackMgr.
            activityManager?.runningAppProcesses ?.forEach { processInfo ->
                // Skip the own process; it is killed last
                if (processInfo.pid != android.os.Process.myPid()) {
                    android.os.Process.killProcess(processInfo.pid)
                }
            }
            ActivityStackMgr.getInstance().finishAllActivities()
        } catch (ex: Exception) {
            ex.printStackTrace()
        } catch (error: Error) {
            error.printStackTrace()
        }
        // The own process is killed last; exitProcess(0) ends the JVM if killProcess returns.
        android.os.Process.killProcess(android.os.Process.myPid())
        exitProcess(0)
    }

    private fun hasLegacyCleanupPermission(activity: FragmentActivity): Boolean {
        // On Android 11 and later, deleting the shared folder needs all-files access; older
        // versions use the read/write storage permission check.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager()
        } else {
            PermissionMgr.checkWRPermission(activity)
        }
    }

    /**
     * Installs the downloaded APK.
     * @param applicationId prefix of the FileProvider authority
     */
    @Suppress("TooGenericExceptionCaught")
    private fun installApk(applicationId: String, apkPath: String) {
        // Exceptions are only printed, so a failed install leaves the app running with the dialog
        // already dismissed.
        try {
            val apkFile = File(apkPath)
            if (!apkFile.exists()) {
                return
            }
            val activity = activityRef.get() ?: return
            // The installer starts only while the activity is still alive, and that activity is
            // finished right after the launch.
            if (LifeCycleChecker.isActivitySurvival(activity)) {
                // The authority is the constructor's applicationId followed by ".fileProvider".
                ApkUtil.installApk(activity, "$applicationId.fileProvider", apkFile)
                // Finish the current activity after launching the installer
                activity.finish()
            }
        } catch (ex: Exception) {
            SystemPrintUtil.out(ex.message)
        }
    }

    /**
     * Receiver-extension used from the IO-thread progress callback; it switches to the main thread
     * before touching the dialog.
     */
    private suspend fun AppUpgradeDialog.postDownloadProgress(
        downloaded: Long,
        total: Long
    ) {
        // Guards the division; downloadToFile itself always passes a total of at least 1.
        if (total <= 0) return
        // Example: 500,000 of 2,000,000 bytes gives 25; the clamp keeps the value within 0..100 if
        // more bytes arrive than the reported length.
        val percent = (downloaded.toDouble() / total * 100).toInt().coerceIn(0, 100)
        withContext(Dispatchers.Main) {
            // Updates only while the dialog still reports the downloading state.
            if (isDownLoadState) {
                showDownloadingState(percent)
            }
        }
    }

    @Suppress("LongParameterList")
    private fun reportDownloadCompleted(
        startMs: Long,
        endMs: Long,
        fileLen: Long,
        success: Boolean,
        failureCause: String?,
        downUrl: String?,
        localApkPath: String?,
        apkMd5: String?
    ) {
        // No event is sent once the activity has been collected.
        val context = activityRef.get() ?: return
        val appId = AppBuildConfig.APPLICATION_ID
        // Example: 2,048,000 bytes in 4,000 ms gives 4.0 s, a speed of 500 kb/s and a downloadSize
        // of "2000kb".
        val seconds = (endMs - startMs) / 1000f
        // A zero duration reports a speed of 0 instead of dividing by zero.
        val speedKb = if (seconds > 0f) {
            fileLen / 1024f / seconds
        } else {
            0f
        }
        val result = if (success) {
            context.resources.getString(R.string.basic_success)
        } else {
            context.resources.getString(R.string.basic_fail)
        }
        val eventJson = JsonObject().apply {
            addProperty("downloadUrl", downUrl.orEmpty())
            // The version is read from the downloaded file itself; when it cannot be parsed,
            // downloadVersion is an empty string.
            val ver = resolveDownloadedApkVersionCode(context, localApkPath)
            addProperty(
                "downloadVersion",
                ver?.let { AppVersionFormatter.versionInt2String(it) }.orEmpty()
            )
            addProperty("apkMd5", apkMd5)
            addProperty("downloadStartTime", TimeUtil.LongToDateTime(startMs))
            addProperty("timeConsuming", "${seconds}s")
            addProperty("netWorkSpeed", "${speedKb}kb/s")
            addProperty("downloadSize", "${fileLen / 1024}kb")
            addProperty("downloadResult", result)
            addProperty("failureCause", failureCause)
        }
        // One info event per finished attempt; a success also sends the finish-shown event.
        EventTrackingHelper.reportInfo("update_client_info", eventJson)
        if (success) {
            EventTrackingHelper.reportInfo("updatedialog_updatefinish_show", null)
        }
    }

    private fun reportUpdateButtonClicked() {
        EventTrackingHelper.reportInfo("updatedialog_updatebtn_click", null)
    }

    private fun reportUpdateDialogClosed() {
        // The caller's close hook runs before the tracking event.
        onUpdateDialogClosed?.invoke()
        EventTrackingHelper.reportInfo("updatedialog_close_click", null)
    }

    private fun reportUpdateDialogShown() {
        EventTrackingHelper.reportInfo("updatedialog_show", null)
    }

    @Suppress("DEPRECATION")
    private fun requestLegacyCleanupPermission(decision: AppUpdateDecision) {
        val activity = activityRef.get() ?: return
        // On Android 11 and later the system settings screen is opened; its result returns through
        // the activity's onActivityResult, which the host must forward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                intent.data = Uri.parse("package:${activity.packageName}")
                activity.startActivityForResult(intent, REQUEST_MANAGE_ALL_FILES)
                Clog.d(TAG, "requestLegacyCleanupPermission: launch MANAGE_EXTERNAL_STORAGE settings")
            } catch (e: Exception) {
                Clog.d(TAG, "requestLegacyCleanupPermission: error=${e.message}")
                // If the settings screen cannot be opened, the denied state is shown immediately.
                showLegacyCleanupPermissionDenied()
            }
            return
        }
        // Below Android 11, the runtime permission request decides: granted hides both banners and
        // starts the download, refused shows the denied state.
        PermissionMgr.getInstance(object : PermissionMgr.PermissionCallback {
            override fun permissionGranted(permissionName: String) {
                val dialog = appUpgradeDialog ?: return
                dialog.setPermissionBannerVisible(false)
                dialog.setPermissionDeniedVisible(false)
                startDownloadApk(decision, dialog)
            }

            override fun permissionRefuse(permissionName: String) {
                showLegacyCleanupPermissionDenied()
            }
        }).checkAndGetWRPermission(activity)
    }

    /**
     * Returns an empty string, never null, when the path is blank, the file is missing or hashing
     * throws.
     */
    private fun resolveApkMd5(apkPath: String?): String {
        if (apkPath.isNullOrBlank()) return ""
        val apkFile = File(apkPath)
        if (!apkFile.isFile) return ""
        return try {
            FileUtils.getFileMD5(apkFile).orEmpty()
        } catch (ex: Exception) {
            SystemPrintUtil.out(ex.message)
            ""
        }
    }

    /**
     * Returns null for a blank path, a missing file, an unparsable archive or any exception.
     */
    private fun resolveDownloadedApkVersionCode(context: Context, apkPath: String?): Int? {
        if (apkPath.isNullOrBlank()) return null
        val apkFile = File(apkPath)
        if (!apkFile.isFile) return null
        return try {
            val packageManager = context.packageManager
            val packageInfo: PackageInfo = packageManager.getPackageArchiveInfo(apkPath, 0)
                ?: return null
            // Points the archive's applicationInfo at the file on disk; only the version code is
            // read afterwards.
            packageInfo.applicationInfo?.apply {
                sourceDir = apkPath
                publicSourceDir = apkPath
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Clamps the long version code so the Int conversion cannot wrap; any value above
                // Int.MAX_VALUE becomes Int.MAX_VALUE.
                packageInfo.longVersionCode.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode
            }
        } catch (ex: Exception) {
            SystemPrintUtil.out(ex.message)
            null
        }
    }

    /**
     * The legacy folder sits at the shared external storage root; a label of " updates/ " resolves
     * to "updates", and a blank label disables cleanup by returning null.
     */
    private fun resolveLegacyUpdateDir(): File? {
        val folder = storageFolderLabel.trim().removeSuffix("/")
        if (folder.isBlank()) return null
        val externalRoot = Environment.getExternalStorageDirectory()
        return File(externalRoot, folder)
    }

    private fun resolveUpdateApkFile(activity: FragmentActivity): File {
        // Falls back from app-specific Downloads, to the app-specific external root, to internal
        // files, so a location is always returned.
        val baseDir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: activity.getExternalFilesDir(null)
            ?: activity.filesDir
        // A blank label uses "update"; the fixed file name means each download overwrites the last
        // one.
        val folder = storageFolderLabel.trim().removeSuffix("/").ifBlank { "update" }
        val folderDir = File(baseDir, folder)
        if (!folderDir.exists()) {
            folderDir.mkdirs()
        }
        return File(folderDir, UPDATE_APK_FILE_NAME)
    }

    /**
     * Does nothing if the dialog or the activity is gone.
     */
    private fun showLegacyCleanupPermissionDenied() {
        val dialog = appUpgradeDialog ?: return
        val context = activityRef.get() ?: return
        dialog.setPermissionDeniedVisible(true)
        ToastHelper.show(
            context.resources.getString(com.talbera.bizlibrary.R.string.base_storage_permission_failed)
        )
    }

    private fun startDownloadApk(decision: AppUpdateDecision, dialog: AppUpgradeDialog) {
        val activity = activityRef.get() ?: return
        val url = decision.client.updateUrl
        // An empty URL only shows a toast; no job is started and the dialog state is unchanged.
        if (TextUtils.isEmpty(url)) {
            ToastHelper.show(
                activity.resources.getString(
                    R.string.basic_exception_installation_package_url
                )
            )
            return
        }
        // Legacy cleanup runs before every attempt, retries included; its failures never block the
        // download.
        cleanLegacySharedUpdateApk()
        // The old job is cancelled before a new one starts so the field and the progress updates
        // belong to the newest attempt.
        downloadJob?.cancel()
        val destFile = resolveUpdateApkFile(activity)
        val destPath = destFile.absolutePath

        // Bound to the activity lifecycle, so destroying the activity cancels the download.
        downloadJob = activity.lifecycleScope.launch {
            val startMs = System.currentTimeMillis()
            // Updated from the progress callback and reported as the file length; it stays 0 if
            // nothing was read.
            var downloadedSize = 0L
            dialog.showDownInfo()
            val result = downloadToFile(
                url = url,
                destFile = destFile,
                onProgress = { downloaded, total ->
                    downloadedSize = downloaded
                    dialog.postDownloadProgress(
                        downloaded = downloaded,
                        total = total
                    )
                }
            )
            val endMs = System.currentTimeMillis()
            val localApkPath = destPath
            // The MD5 is computed for failed attempts too, over whatever partial file exists.
            val apkMd5 = withContext(Dispatchers.IO) {
                resolveApkMd5(localApkPath)
            }
            if (result.isSuccess) {
                reportDownloadCompleted(
                    startMs = startMs,
                    endMs = endMs,
                    fileLen = downloadedSize,
                    success = true,
                    failureCause = null,
                    downUrl = url,
                    localApkPath = localApkPath,
                    apkMd5 = apkMd5
                )
                // Dismiss the dialog before handing over to the installer
                if (dialog.isAdded) {
                    dialog.dismiss()
                }
                // Installs from the path the download was written to.
                installApk(applicationId, localApkPath)
            } else {
                val err = result.exceptionOrNull()
                // Cancellation (from dispose, closing the dialog or a newer download) ends
                // quietly, with no report and no UI change.
                if (err is CancellationException) return@launch
                reportDownloadCompleted(
                    startMs = startMs,
                    endMs = endMs,
                    fileLen = downloadedSize,
                    success = false,
                    failureCause = err?.message,
                    downUrl = url,
                    localApkPath = localApkPath,
                    apkMd5 = apkMd5
                )
                // The retry prompt appears only while the dialog is still attached and visible.
                if (dialog.isAdded && dialog.isVisible) {
                    dialog.showDownloadFail {
                        startDownloadApk(decision, dialog)
                    }
                }
            }
        }
    }

    private fun cancelActiveDownload() {
        downloadJob?.cancel()
        downloadJob = null
    }

    /**
     * Errors are only logged, so the download proceeds whatever happens here.
     */
    private fun cleanLegacySharedUpdateApk() {
        val legacyDir = resolveLegacyUpdateDir() ?: return
        if (!legacyDir.exists()) return
        try {
            logLegacyDeleteContext(legacyDir)
            val failures = deleteLegacyDirWithReason(legacyDir)
            if (failures.isEmpty()) {
                Clog.d(TAG, "cleanLegacySharedUpdateApk: ${legacyDir.absolutePath} deleted=true")
            } else {
                Clog.d(
                    TAG,
                    "cleanLegacySharedUpdateApk: ${legacyDir.absolutePath} deleted=false, " +
                        "${failures.size} item(s) failed"
                )
                failures.forEach { (path, reason) ->
                    Clog.d(TAG, "cleanLegacySharedUpdateApk: failed path=$path, reason=$reason")
                }
            }
        } catch (e: Exception) {
            Clog.d(TAG, "cleanLegacySharedUpdateApk: error=${e.message}")
        }
    }

    private fun deleteLegacyDirWithReason(folder: File): List<Pair<String, String>> {
        val failures = mutableListOf<Pair<String, String>>()
        // Bottom-up order deletes children before their parent, so each directory is empty by its
        // turn; the folder itself is deleted last, and every failure is recorded with its path and
        // reason.
        folder.walkBottomUp().forEach { file ->
            val deleted = file.delete()
            if (!deleted) {
                failures.add(file.absolutePath to describeDeleteFailure(file))
            }
        }
        return failures
    }

    /**
     * Runs after a failed delete; a file that no longer exists returns at once, and when no check
     * matches the reason is "unknown".
     */
    private fun describeDeleteFailure(file: File): String {
        val reasons = mutableListOf<String>()
        if (!file.exists()) {
            reasons.add("not exists")
            return reasons.joinToString(", ")
        }
        if (!file.canWrite()) {
            reasons.add("no write permission")
        }
        if (!file.canRead()) {
            reasons.add("no read permission")
        }
        if (file.isDirectory) {
            // list() can return null, which is treated as having no children.
            val children = file.list()
            if (!children.isNullOrEmpty()) {
                reasons.add("directory not empty(${children.size} item(s))")
            }
        }
        return if (reasons.isEmpty()) "unknown" else reasons.joinToString(", ")
    }

    /**
     * Logs storage state and access before deleting, to give context for any failures logged
     * afterwards.
     */
    private fun logLegacyDeleteContext(legacyDir: File) {
        val storageState = Environment.getExternalStorageState()
        val context = buildString {
            append("path=${legacyDir.absolutePath}")
            append(", storageState=$storageState")
            append(", canWrite=${legacyDir.canWrite()}")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                append(", isExternalStorageManager=${Environment.isExternalStorageManager()}")
            }
        }
        Clog.d(TAG, "cleanLegacySharedUpdateApk: context $context")
    }

    /**
     * Only the folder's existence is checked, not its contents.
     */
    private fun needsLegacyCleanup(): Boolean {
        val dir = resolveLegacyUpdateDir() ?: return false
        return dir.exists()
    }

    private fun beginStoragePermissionFlow(decision: AppUpdateDecision) {
        val dialog = appUpgradeDialog ?: return
        val activity = activityRef.get() ?: return
        // Permission is requested only when the legacy folder exists and cannot yet be accessed;
        // the banner stays visible while the request is pending.
        if (needsLegacyCleanup() && !hasLegacyCleanupPermission(activity)) {
            dialog.setPermissionBannerVisible(true)
            dialog.setPermissionDeniedVisible(false)
            requestLegacyCleanupPermission(decision)
            return
        }
        dialog.setPermissionBannerVisible(false)
        // With no legacy folder, or with permission already held, the download starts right away.
        startDownloadApk(decision, dialog)
    }
}
