/*
 * Writes tagged messages to the Android log at debug, info or error level; format only builds the
 * text and logs nothing.
 */
package app.util;

import android.util.Log;

/**
 * The app's one tag + message logger, writing through android.util.Log.
 */
public class Logger {
    /**
     * One static switch shared by all callers: false silences every level at once.
     */
    public static boolean enabled = true;

    public static String format(String tag, String msg) {
        return "[" + tag + "] " + msg;
    }

    public static void debug(String tag, String msg) {
        if (enabled) Log.d(tag, msg);
    }

    public static void log(String tag, String msg) {
        // Same level as info.
        if (enabled) Log.i(tag, msg);
    }

    public static void info(String tag, String msg) {
        if (enabled) Log.i(tag, msg);
    }

    public static void error(String tag, String msg) {
        if (enabled) Log.e(tag, msg);
    }
}
