/*
 * Sends everything to logcat under one tag. Errors go with their stack trace, and debug messages
 * without one.
 */
package app.core.util;

import android.util.Log;

public class ErrorLogger {
    private static final String TAG = "ErrorLogger";

    public static void log(Throwable throwable) {
        // String.valueOf turns a null message into the text "null", so Log.e always receives a
        // string.
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }

    public static void logException(Exception exception) {
        log(exception);
    }

    public static void logError(Error error) {
        log(error);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }
}
