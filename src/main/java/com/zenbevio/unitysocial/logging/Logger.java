/*
 * Four static levels share one tag and one formatting helper, so every SDK message reaches the
 * platform log under a single tag.
 */
package com.zenbevio.unitysocial.logging;

import android.util.Log;

/**
 * The SDK's log: each call formats its message with String.format and writes it to android.util.Log.
 */
public final class Logger {
    private static final String TAG = "UnitySocial";

    private Logger() {}

    public static void debug(String format, Object... args) {
        Log.d(TAG, format(format, args));
    }

    public static void info(String format, Object... args) {
        Log.i(TAG, format(format, args));
    }

    public static void warn(String format, Object... args) {
        Log.w(TAG, format(format, args));
    }

    public static void error(String format, Object... args) {
        Log.e(TAG, format(format, args));
    }

    private static String format(String format, Object... args) {
        // With no arguments the text is passed through unformatted, so a message containing a
        // literal % does not make String.format throw.
        return args.length == 0 ? format : String.format(format, args);
    }
}
