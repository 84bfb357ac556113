/*
 * Stand-in for SafeDK's Logger (outside code, not served here): d writes the message to
 * android.util.Log at debug level.
 */
package com.safedk.android.utils;

import android.util.Log;

public final class Logger {
    private Logger() {}

    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
