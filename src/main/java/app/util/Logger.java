/*
 * log writes at error level and logDebug at debug level, both through android.util.Log.
 */
package app.util;

import android.util.Log;

/**
 * Logcat output; a null message is logged as "null".
 */
public final class Logger {

    public static void log(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void logDebug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }
}
