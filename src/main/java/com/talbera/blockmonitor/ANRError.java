package com.talbera.blockmonitor;

import android.os.Looper;

/**
 * The main thread did not answer for {@code duration} ms; the stack trace is the main thread's at
 * that moment.
 */
public class ANRError extends Error {
    public ANRError(long duration) {
        super("Application Not Responding for at least " + duration + " ms");
        setStackTrace(Looper.getMainLooper().getThread().getStackTrace());
    }
}
