// Stand-in for Tencent Mars xlog's Log (not served, and its native writer can't load under
// Robolectric): formats the message and hands it to android.util.Log.
package com.tencent.mars.xlog;

public class Log {
    private static String text(String format, Object... args) {
        return args == null || args.length == 0 ? format : String.format(format, args);
    }

    public static void v(String tag, String format, Object... args) { android.util.Log.v(tag, text(format, args)); }
    public static void d(String tag, String format, Object... args) { android.util.Log.d(tag, text(format, args)); }
    public static void i(String tag, String format, Object... args) { android.util.Log.i(tag, text(format, args)); }
    public static void w(String tag, String format, Object... args) { android.util.Log.w(tag, text(format, args)); }
    public static void e(String tag, String format, Object... args) { android.util.Log.e(tag, text(format, args)); }
}
