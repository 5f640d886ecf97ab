/*
 * Both overloads send warnings through android.util.Log. The tag is the category's enum name, such
 * as EDITOR, and the payload is either a plain message or a throwable's stack trace.
 */
package lib.util;

import android.util.Log;

/**
 * Warnings to logcat, tagged with their category.
 */
public final class AppLog {

    public enum LogCategory {
        EDITOR
    }

    public static void log(LogCategory category, String message) {
        Log.w(category.name(), message);
    }

    public static void log(LogCategory category, Throwable throwable) {
        Log.w(category.name(), throwable);
    }
}
