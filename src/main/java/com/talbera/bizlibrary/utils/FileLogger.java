/*
 * Appends timestamped log entries, with an optional stack trace, to text files in an app-specific
 * folder; each write runs on AsyncTask's thread pool. init resolves the folder and must run first.
 * Until it does, and whenever Clog's log switch is off, log2File drops entries. A tag picks the
 * file name only when it ends in .txt or .log; all other entries go to Clog.txt.
 */
package com.talbera.bizlibrary.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.talbera.libutil.commonutil.Clog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileLogger {

    private static final String RELATIVE_LOG_DIR = "Cphone/log";
    /**
     * SimpleDateFormat is not thread-safe, so every use of it locks on this instance.
     */
    private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US);

    /**
     * volatile so that the folder set by init is visible to threads that log.
     */
    private static volatile File sLogDir;

    public static void init(Context context) {
        if (context == null) {
            return;
        }
        context = context.getApplicationContext();
        // Falls back to internal storage when external storage is unavailable and this returns
        // null.
        File exDir = context.getExternalFilesDir(null);
        if (exDir == null) {
            exDir = context.getFilesDir();
        }
        File dir = new File(exDir, RELATIVE_LOG_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        sLogDir = dir;
    }

    public static void log2File(String info) {
        log2File(info, null, null);
    }

    public static void log2File(String info, String tag) {
        log2File(info, tag, null);
    }

    public static void log2File(String info, Throwable throwable) {
        log2File(info, null, throwable);
    }

    public static void log2File(String info, String tag, Throwable throwable) {
        if (!Clog.isLogSwitch()) {
            return;
        }
        // Reads the field once so that a concurrent init cannot change the folder partway through
        // this call.
        File dir = sLogDir;
        if (dir == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(info);
        sb.append("\n");
        if (throwable != null) {
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            throwable.printStackTrace(printWriter);
            // printStackTrace already includes the whole cause chain.
            printWriter.close();
            sb.append(stringWriter.toString());
        }

        String logFileName = "Clog.txt";
        // Example: the tag "net.log" sends the entry to net.log, while the tag "Net" or a null tag
        // sends it to Clog.txt.
        if (!TextUtils.isEmpty(tag) && (tag.endsWith(".txt") || tag.endsWith(".log"))) {
            logFileName = tag;
        }
        String time;
        synchronized (FORMAT) {
            time = FORMAT.format(new Date());
        }
        // Each entry is the time, three tabs, the message and a newline, then the optional trace,
        // then a blank line.
        String log = time + "\t\t\t" + sb.toString() + "\n\n";
        // Each entry gets its own task on a parallel pool, so entries logged close together may be
        // written in a different order.
        new WriteLogTask(dir).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, log, logFileName);
    }

    private static final class WriteLogTask extends AsyncTask<String, Void, Void> {

        private final File dir;

        WriteLogTask(File dir) {
            this.dir = dir;
        }

        @Override
        protected Void doInBackground(String... strings) {
            // Recreates the folder in case it was removed after init.
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File f = new File(dir, strings[1]);
            FileOutputStream fos = null;
            try {
                // Opens the file in append mode. getBytes uses the platform default charset, which
                // is UTF-8 on Android.
                fos = new FileOutputStream(f, true);
                fos.write(strings[0].getBytes());
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }
}
