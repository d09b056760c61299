/*
 * Static wrappers over android.util.Log: log writes at info level, debug at debug level, and both
 * error overloads at error level.
 */
package in.bravebex.common.utils;

import android.util.Log;

public class HLog {
    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }
}
