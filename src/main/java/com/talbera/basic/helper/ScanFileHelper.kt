/*
 * Collects APK and recent-file records from shared external storage and from installed apps into
 * the local file table through DataManager. scanLocalFile runs on a pool thread and only with
 * storage access: it clears the table, then walks the storage root in a coroutine. In that walk,
 * traverseDirectory recurses through folders, sends .apk files to parseFileInfo and inserts other
 * files modified within the last day. getInstalledApkFiles separately inserts one record per
 * non-system installed package through parsePackageInfo. Both APK paths save the app icon as a PNG
 * named after the package in a shared icon folder, reusing a PNG that already exists.
 */
package com.talbera.basic.helper

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Environment
import android.text.TextUtils

import com.talbera.basic.SingletonHolder
import com.talbera.basic.data.DataManager
import com.talbera.basic.data.db.room.constant.UploadManageConstant
import com.talbera.basic.data.db.room.entity.UploadFileEntity
import com.talbera.basic.listener.ScanCallBack
import com.talbera.bizlibrary.utils.SystemPrintUtil
import com.talbera.bizlibrary.utils.permission.PermissionMgr
import com.talbera.libutil.CThreadPool
import com.talbera.libutil.bitmaputil.LocalImageHelper
import com.talbera.libutil.commonutil.Clog
import com.talbera.libutil.commonutil.MMKVUtil

import java.io.File

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ScanFileHelper {

    /**
     * Milliseconds in 24 hours (86,400,000); traverseDirectory uses it as the age limit for recent
     * files.
     */
    private val ONE_DAY = 1000 * 60 * 60 * 24L


    /**
     * Returns the icon folder under the app's external files dir, or under internal filesDir when
     * getExternalFilesDir returns null; the trailing slash lets callers append a file name
     * directly.
     */
    private fun getAPP_ICON_SAVE_DIR(): String {
        val externalFilesDir = SingletonHolder.APPLICATION.getExternalFilesDir(null)
        val fileDir =
            (externalFilesDir ?: SingletonHolder.APPLICATION.filesDir).absolutePath + "/appicons/"
        return fileDir
    }

    /**
     * Returns the byte length of a regular file, or -1 when the path is missing or is a directory.
     */
    private fun getFileSize(path: String): Long {
        val file = File(path)
        return if (file.exists() && file.isFile)
            file.length()
        else -1L
    }

    /**
     * Reads manifest data from an APK archive that need not be installed; returns null when the
     * archive cannot be parsed or the call throws.
     */
    private fun getPackageInfo(context: Context, apkFilepath: String): PackageInfo? {
        var staticPackageInfo: PackageInfo? = null

        val packageManager = context.packageManager
        try {
            // The path is stored before parsing and cleared only after getPackageArchiveInfo
            // returns, so an exception (caught below, which skips the clear) or a parse that never
            // returns leaves the path behind for isErrorRecordContain.
            MMKVUtil.encode("save_read_uninstall_apk_error_files", apkFilepath)
            Clog.d("ReaderUnInstallApk", "本次扫描的apkPath --- $apkFilepath")
            staticPackageInfo =
                packageManager.getPackageArchiveInfo(
                    apkFilepath,
                    PackageManager.GET_ACTIVITIES or PackageManager.GET_SERVICES
                )
            Clog.d("ReaderUnInstallApk", "清空$apkFilepath")
            MMKVUtil.encode("save_read_uninstall_apk_error_files", "")
        } catch (e: Exception) {
            SystemPrintUtil.out(e.message)
        }
        return staticPackageInfo
    }

    /**
     * True when apkFilePath appears in the stored error record; an empty path or an empty record
     * gives false. Splitting on ';' and dropping trailing empty pieces turns "a.apk;" into just
     * "a.apk", and the match is exact string equality.
     */
    private fun isErrorRecordContain(apkFilePath: String): Boolean {
        if (TextUtils.isEmpty(apkFilePath)) {
            return false
        }

        val errorRecordString =
            MMKVUtil.decodeString("save_read_uninstall_apk_error_files", "")

        if (!TextUtils.isEmpty(errorRecordString)) {
            //to split file path with ;
            val tempArray = errorRecordString.split(";".toRegex())
            val savedApkPath = tempArray.dropLastWhile {
                it.isEmpty()
            }.toTypedArray()
            //a recorded path was not cleared, which means parsing it failed last time
            for (temp in savedApkPath) {
                if (temp == apkFilePath) {
                    Clog.d("ReaderUnInstallApk", "本次扫描过滤的apkPath --- $apkFilePath")
                    return true
                }
            }
        }
        return false
    }

    /**
     * All-files access exists only from Android 11 (API 30, R); older versions report false, so
     * scanLocalFile depends on the read/write permission check there.
     */
    private fun isExternalStorageManager(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager()
        } else {
            false
        }
    }

    /**
     * Synchronized on this instance so concurrent parses cannot interleave their writes and clears
     * of the single MMKV error key.
     */
    @Synchronized
    private fun parseFileInfo(context: Context, file: File) {
        val apkFilePath = file.path
        // Skips archives whose earlier parse did not finish, so no record is inserted for them.
        if (isErrorRecordContain(apkFilePath)) return

        val packageInfo = getPackageInfo(context, file.path)

        var key: String
        var size: Long
        var packName = ""
        var inst = UploadManageConstant.UNINSTALL
        var appIcon = ""
        var appName: String
        var icon: Drawable? = null

        // Without package info these defaults stand: the file name as key, the full path in the
        // name field, an empty package name and icon, and the UNINSTALL state.
        key = file.name
        appName = file.path
        size = file.length()

        var appInfo: ApplicationInfo? = null
        if (packageInfo != null) {
            appInfo = packageInfo.applicationInfo
        }
        if (appInfo != null) {
            packName = appInfo.packageName
            Clog.e("UserPkgReaderPresenter", "包名：$packName")

            val mPackageManager = context.packageManager
            if (mPackageManager != null) {
                try {
                    icon = mPackageManager.getApplicationIcon(appInfo)
                } catch (e: Exception) {
                    SystemPrintUtil.out(e.message)
                }
            }
            if (icon != null) {
                // The icon name drops dots, spaces and slashes from the package name, so
                // "com.example.app" becomes "comexampleapp.png".
                var iconName = packName.replace(".", "")
                iconName = iconName.replace(" ".toRegex(), "")
                iconName = iconName.replace("/".toRegex(), "") + ".png"
                val appIconSaveDir = getAPP_ICON_SAVE_DIR()

                val iconDir = File(appIconSaveDir)
                if (!iconDir.exists()) {
                    iconDir.mkdirs()
                }
                val iconFile = File("$appIconSaveDir${iconName}")
                // An existing PNG is kept, so an icon already cached for the same package name is
                // not rewritten.
                if (!iconFile.exists()) {
                    LocalImageHelper.saveApkIcon(iconFile.absolutePath, icon)
                }
                appIcon = iconFile.absolutePath
            }
        }
        val localFile = UploadFileEntity(
            key,
            appName,
            size,
            packName,
            UploadManageConstant.TYPE_APK,
            appIcon,
            inst,
            false,
        )
        Clog.d("fileManage", "将未安装包信息插入到数据库:$key  packName: $packName")
        DataManager.insertLocalFile(context, localFile)
    }

    /**
     * Inserts an INSTALL record for one installed package: the name is its label plus ".apk", the
     * path is the installed APK (sourceDir) and the size is that file's length. Any exception is
     * caught, so one failing package does not stop getInstalledApkFiles.
     */
    private fun parsePackageInfo(context: Context, pm: PackageManager, pkgInfo: PackageInfo) {
        try {
            val applicationInfo = pkgInfo.applicationInfo ?: return
            // The label may be any CharSequence, so it is converted to a String.
            val appName = pm.getApplicationLabel(applicationInfo).toString()
            val appIcon = pm.getApplicationIcon(applicationInfo)
            val appPackName = applicationInfo.packageName
            val filePath = applicationInfo.sourceDir
            // Gives -1 if sourceDir is not a regular file.
            val appSize = getFileSize(filePath)
            var iconName = appPackName.replace(".", "") // 生成icon名字
            iconName = iconName.replace(" ".toRegex(), "")
            iconName = iconName.replace("/".toRegex(), "") + ".png"
            val iconFile = File("${getAPP_ICON_SAVE_DIR()}" + iconName)
            // parentFile is the icon folder, because the folder path ends in a slash.
            if (!iconFile.parentFile.exists()) {
                iconFile.parentFile.mkdirs()
            }
            if (!iconFile.exists()) {
                LocalImageHelper.saveApkIcon(iconFile.absolutePath, appIcon)
            }
            val entityIconFilePath = iconFile.absolutePath
            val pkgLocalFile =
                UploadFileEntity(
                    "$appName.apk", filePath, appSize, appPackName, UploadManageConstant.TYPE_APK,
                    entityIconFilePath, UploadManageConstant.INSTALL, false
                )
            Clog.d("scanFile", "将已安装包信息插入到数据库:${pkgLocalFile.fileName}  packName: $appPackName")
            DataManager.insertLocalFile(context, pkgLocalFile)
        } catch (e: Exception) {
            SystemPrintUtil.out(e.message)
        }
    }

    /**
     * Depth-first walk: each .apk file goes to parseFileInfo, other files modified within ONE_DAY
     * are inserted as TYPE_FILE_RECENT, and subfolders recurse. A null from listFiles, as for an
     * unreadable folder, ends that branch without an error.
     */
    fun traverseDirectory(context: Context, directory: File, param: ScanCallBack) {
        if (!directory.exists() || !directory.isDirectory) {
            return
        }
        val files = directory.listFiles() ?: return
        for (file in files) {
            if (file.isFile) {
                if (file.name.endsWith(".apk")) {
                    parseFileInfo(context, file)
                } else {
                    // Age in milliseconds. A file changed 3 hours ago gives 10,800,000, which is
                    // under the limit; a future timestamp gives a negative age, which also passes.
                    val mTime = System.currentTimeMillis() - file.lastModified()
                    if (mTime <= ONE_DAY){
                        Clog.d("fileManage", "将最近1天的文件插入到数据库:${file.name}")
                        DataManager.insertLocalFile(
                            context, UploadFileEntity(
                                file.name, file.path, file.length(),
                                UploadManageConstant.TYPE_FILE_RECENT, false
                            )
                        )
                    }
                }
            } else if (file.isDirectory) {
                traverseDirectory(context, file, param)
            }
        }
    }

    /**
     * Queries installed packages with no extra flags and skips entries that lack ApplicationInfo
     * or carry FLAG_SYSTEM. Each remaining package is parsed on the calling thread.
     */
    fun getInstalledApkFiles(context: Context, param: ScanCallBack) {
        val packageManager = context.packageManager

        //获取已安装应用的包名列表
        val pkgInfoList =
            packageManager.getInstalledPackages(0)
        Clog.d("scanFile", "获取已安装应用的包名列表:${pkgInfoList.size}")
        for (pkgInfo in pkgInfoList) {
            val applicationInfo = pkgInfo.applicationInfo

            if (applicationInfo == null || (applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) > 0) {
                continue
            }

            parsePackageInfo(context, packageManager, pkgInfo)
        }
    }

    /**
     * Work runs in a CThreadPool task. clearLocalFileTable runs before the walk, and the walk is
     * launched in GlobalScope, so the pool task and its final log complete without waiting for the
     * traversal.
     */
    fun scanLocalFile(context: Context, param: ScanCallBack) {
        Clog.d("scanFile", "ScanFileHelper scanLocalFile")
        CThreadPool.runInPool {
            try {
                //检查sd卡读写权限
                if (PermissionMgr.checkWRPermission(context) || isExternalStorageManager()) {
                    val rootPath = Environment.getExternalStorageDirectory().absolutePath
                    val rootFile = File(rootPath)
                    // A missing or non-directory root returns before the table is cleared.
                    if (!rootFile.isDirectory) {
                        return@runInPool
                    }
                    Clog.d("fileManage", "scanFileList")

                    DataManager.clearLocalFileTable(context)

                    GlobalScope.launch {
                        traverseDirectory(context, rootFile, param)
                    }
                }

            } catch (e: Exception) {
                SystemPrintUtil.out(e.message)
                Clog.d("fileManage", "error:${e.message}")
            }
            Clog.d("fileManage", "UserPkgReaderService stopService")
        }
    }
}
