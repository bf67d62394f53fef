package ru.zenrenix.www.utils;

import android.util.Log;

/**
 * The app's log: every entry goes to the Android log under one tag.
 */
public class Logger {

    private static final String TAG = "TMDriver";

    public static void error(String message) {
        // valueOf turns a null message into "null", since Log rejects a null message.
        Log.e(TAG, String.valueOf(message));
    }

    /** Logs the exception with its stack trace. */
    public static void error(Throwable e) {
        if (e == null) {
            Log.e(TAG, "null");
            return;
        }
        // getMessage may be null; the stack trace comes from e itself.
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    public static void warning(String message) {
        Log.w(TAG, String.valueOf(message));
    }

    public static void info(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void debug(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    /** Adds a line of information to the log. */
    public static void append(String message) {
        // Written at info level, the same as info().
        Log.i(TAG, String.valueOf(message));
    }
}
