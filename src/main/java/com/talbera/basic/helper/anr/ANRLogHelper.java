/*
 * Saves ANR stack traces as timestamped text files and uploads them. The paths of files not yet
 * uploaded are kept in an MMKV string set under one key. reportANRError writes a file, adds its
 * path to that set, then passes it to reportLogFile, whose upload callback removes the path again.
 * reportLogsOnStartupDelayed later reads the set on a pool thread, deletes the other files in the
 * folder of the listed ones and uploads the listed files again. init must run first, since the
 * folder lookup and the permission check both use its Context.
 */
package com.talbera.basic.helper.anr;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.talbera.basic.helper.report.EventTrackingHelper;
import com.talbera.bizlibrary.utils.LocationUtil;
import com.talbera.bizlibrary.utils.SystemPrintUtil;
import com.talbera.blockmonitor.ANRError;
import com.talbera.libutil.CThreadPool;
import com.talbera.libutil.commonutil.MMKVUtil;
import com.talbera.libutil.uiutil.PermissionUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;

/**
 * ANR日志处理
 */
public class ANRLogHelper {
    private static final String TAG = "ANClogHelper";
    /**
     * volatile so that the double-checked locking in instance() never hands out a half-built
     * object to another thread.
     */
    private static volatile ANRLogHelper sInstance;
    /**
     * Set only by init and null until then; the ANR folder lookup and the storage permission check
     * read it.
     */
    private Context appContext;

    private ANRLogHelper() {
    }

    /**
     * Returns every path in the folder of the first listed file that still exists (the ANR folder
     * when the set is empty), minus the listed paths themselves. Returns null when storage access
     * is denied, the set is null, or no listed file exists.
     */
    private Set<String> checkUnusedFiles(Set<String> string) {
        if (!PermissionUtil.canReadWriteSDCard(appContext)) {
            return null;
        }
        if (string == null) {
            return null;
        }

        // An empty set means nothing is pending, so the whole ANR folder becomes the candidate.
        // For a non-empty set, parent starts as null, and only a listed file that still exists
        // sets it.
        File parent = string.size() == 0
                ? new File(String.valueOf(LocationUtil.INSTANCE.getAnrPath(appContext))) : null;
        for (String s : string) {
            File file = new File(s);
            if (file.exists()) {
                parent = file.getParentFile();
                break;
            }
        }

        Set<String> unusedArray = null;

        if (null != parent) {
            if (parent.exists()) {
                unusedArray = new HashSet<>();
                // Example: the set is {…/anr_1.txt} and the folder holds anr_1.txt and anr_2.txt,
                // so the result is {…/anr_2.txt}.
                for (File file : parent.listFiles()) {
                    String path = file.getAbsolutePath();
                    boolean flag = true;
                    for (String usedFile : string) {
                        // Matches on the exact absolute path string, so a path stored in another
                        // form is not recognised as listed.
                        if (!TextUtils.isEmpty(usedFile) && path.equals(usedFile)) {
                            flag = false;
                            break;
                        }
                    }
                    if (flag) {
                        unusedArray.add(path);
                    }
                }
            }
        }
        return unusedArray;
    }

    private void deleteUnusedFiles(Set<String> paths) {
        if (paths == null || paths.size() == 0) {
            return;
        }
        for (String path : paths) {
            if (TextUtils.isEmpty(path)) {
                continue;
            }
            File file = new File(path);
            if (file.exists()) {
                // The result of delete is ignored; a file that fails to delete stays and is
                // checked again on the next start.
                file.delete();
            }
        }
    }

    public static ANRLogHelper instance() {
        if (sInstance == null) {
            synchronized (ANRLogHelper.class) {
                if (sInstance == null) {
                    sInstance = new ANRLogHelper();
                }
            }
        }
        return sInstance;
    }

    private void reportLogFiles(Set<String> logFiles) {
        if (logFiles == null || logFiles.size() == 0) {
            return;
        }
        for (String logPath : logFiles) {
            reportLogFile(logPath);
            // Pauses 30 ms between successive uploads. An interrupt is only logged, and the loop
            // goes on with the next file.
            try {
                //休眠30毫秒
                Thread.sleep(30);
            } catch (InterruptedException ex) {
                SystemPrintUtil.out(ex.getMessage());
            }
        }
    }

    /**
     * Stores the context as given and returns this, so the call can be chained.
     */
    public ANRLogHelper init(Context context) {
        appContext = context;
        return this;
    }

    /**
     * Writes the error's stack trace to a log file in the ANR folder, lists it as unreported and
     * reports it.
     */
    public void reportANRError(ANRError error) {
        File logFile = new File(LocationUtil.INSTANCE.getAnrPath(appContext), "anr_" + System.currentTimeMillis() + ".txt");
        // Creates the folder first; otherwise the PrintWriter constructor throws
        // FileNotFoundException when the folder is missing.
        logFile.getParentFile().mkdirs();
        try (PrintWriter writer = new PrintWriter(logFile)) {
            error.printStackTrace(writer);
        } catch (IOException e) {
            SystemPrintUtil.out(e.getMessage());
            // Returns early so that no path to an unwritten file is recorded.
            return;
        }
        // The file is marked before the upload starts, so if the callback never runs, the path
        // stays listed and the startup pass retries it.
        markUnreported(logFile.getAbsolutePath(), true);
        reportLogFile(logFile.getAbsolutePath());
    }

    /**
     * Uploads the file through event tracking; once the server has it, it is taken off the
     * unreported list, so a later start's clean-up deletes it.
     */
    public void reportLogFile(String logPath) {
        File logFile = new File(logPath);
        if (logFile.exists()) {
            // A missing file is skipped, and its path remains in the set.
            EventTrackingHelper.reportFile("anr_log", logFile, () -> markUnreported(logPath, false));
        }
    }

    /**
     * synchronized because this reads, changes and writes back the stored set, and upload
     * callbacks and new reports may call it from different threads.
     */
    private synchronized void markUnreported(String logPath, boolean unreported) {
        // decodeStringSet yields null when the key has never been written, which the next check
        // replaces with an empty set.
        Set<String> files = MMKVUtil.decodeStringSet("anr_recent_unreported_log_files");
        if (files == null) {
            files = new HashSet<>();
        }
        if (unreported) {
            files.add(logPath);
        } else {
            files.remove(logPath);
        }
        // Writes back the whole set under the same key that the startup pass reads.
        MMKVUtil.INSTANCE.encode("anr_recent_unreported_log_files", files);
    }

    public void reportLogsOnStartupDelayed(long aTime) {
        // The delay is counted on the main looper, but the file work is handed to a pool thread so
        // that it stays off the main thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                CThreadPool.runInPool(new Runnable() {
                    @Override
                    public void run() {

                        Set<String> unreportedFiles =
                                MMKVUtil.decodeStringSet("anr_recent_unreported_log_files");
                        // Both the clean-up and the uploads use this one snapshot, and the
                        // clean-up runs first so it does not delete the files about to be
                        // uploaded.
                        Set<String> unusedFiles = checkUnusedFiles(unreportedFiles);
                        deleteUnusedFiles(unusedFiles);
                        reportLogFiles(unreportedFiles);
                    }
                });
            }
        }, aTime);
    }
}
