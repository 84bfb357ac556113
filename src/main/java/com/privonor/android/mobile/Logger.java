/*
 * The library's log: writes to android.util.Log under one tag, only at the levels that Log allows
 * for that tag.
 */
package com.privonor.android.mobile;

import android.util.Log;

public final class Logger {
    private static final String TAG = "PrivonorMobile";

    private Logger() {}

    public static boolean isAllowed(LogLevel level) {
        return Log.isLoggable(TAG, level.priority);
    }

    public static void debug(String message) {
        if (isAllowed(LogLevel.DEBUG)) {
            Log.d(TAG, message);
        }
    }
}
